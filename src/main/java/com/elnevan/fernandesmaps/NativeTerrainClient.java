/*
 * Serves terrain data to a WebView. Requests under an API prefix become either a single-point
 * elevation lookup from Open-Meteo or a contour vector tile from the ArcGIS contours service, and
 * are answered from a disk cache, the network or a JSON error. handle drives the path: resolve
 * checks the route and builds a RequestInfo, and a fresh cached file is returned directly.
 * Otherwise a fetch is tried while online; its body is size-limited, checked, written atomically,
 * and the cache is pruned. A stale cached file is still served when offline or after the fetch
 * fails, and every successful response streams from the cache file.
 */
package com.elnevan.fernandesmaps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class NativeTerrainClient {
    private static final String TAG = "TERRENO-Nativo";
    private static final String ELEVATION_BASE = "https://api.open-meteo.com/v1/elevation";
    private static final String CONTOURS_BASE = "https://basemaps.arcgis.com/arcgis/rest/services/World_Contours_v2/VectorTileServer/tile";
    /**
     * Total size above which pruneCache starts deleting: 24 MiB, or 25,165,824 bytes.
     */
    private static final long CACHE_LIMIT_BYTES = 24L * 1024L * 1024L;
    /**
     * Contour tiles stay fresh for 90 days (7,776,000,000 ms); after that they are fetched again
     * but can still be served as fallback.
     */
    private static final long CONTOUR_CACHE_MAX_AGE_MS = 90L * 24L * 60L * 60L * 1000L;
    private static final long ELEVATION_CACHE_MAX_AGE_MS = 365L * 24L * 60L * 60L * 1000L;

    private final Context context;
    /**
     * Subdirectory of the app cache holding one file per cache key, shared by every request made
     * through this client.
     */
    private final File cacheDir;

    NativeTerrainClient(Context context) {
        // Keeping the application context rather than the caller's means an Activity is not held
        // by this client.
        this.context = context.getApplicationContext();
        cacheDir = new File(this.context.getCacheDir(), "terreno-nativo");
        // A failure is only logged; later writes then fail, and handle answers with cached data or
        // an error instead.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(TAG, "Não foi possível criar o cache de terreno");
        }
    }

    /**
     * Never throws for a bad route, which becomes a 400; fetch failures end in a cached fallback
     * or a 504. Success responses are labelled cache, rede or fallback according to where the
     * bytes came from.
     */
    WebResourceResponse handle(Uri uri, String apiPrefix) {
        RequestInfo info;
        try {
            info = resolve(uri, apiPrefix);
        } catch (IllegalArgumentException error) {
            return errorResponse(400, "Rota de terreno inválida", error.getMessage());
        }

        File cacheFile = new File(cacheDir, info.cacheKey + info.extension);
        // A missing file has lastModified 0, so its age is the whole epoch time and it counts as
        // stale. A negative age, from a file time in the future, is also treated as stale.
        long cacheAge = System.currentTimeMillis() - cacheFile.lastModified();
        if (cacheFile.isFile() && cacheAge >= 0 && cacheAge <= info.maxCacheAgeMs) {
            return fileResponse(cacheFile, info.mimeType, "cache");
        }

        // When offline, a cached copy is served whatever its age.
        if (!isOnline()) {
            if (cacheFile.isFile()) return fileResponse(cacheFile, info.mimeType, "fallback");
            return errorResponse(503, "Terreno indisponível", "Sem internet e sem dado salvo para esta área");
        }

        // Elevation lookups get one retry, while contour tiles get a single attempt.
        int attempts = info.elevation ? 2 : 1;
        String lastError = "Serviço de terreno indisponível";
        for (int attempt = 1; attempt <= attempts; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(info.remoteUrl).openConnection();
                connection.setRequestMethod("GET");
                // Contour tiles, up to 3 MiB, get longer timeouts (16 s connect, 22 s read) than
                // elevation JSON (12 s and 16 s).
                connection.setConnectTimeout(info.elevation ? 12000 : 16000);
                connection.setReadTimeout(info.elevation ? 16000 : 22000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", info.mimeType + ",*/*;q=0.7");
                // Asks for an uncompressed body so the bytes read are the bytes stored in the
                // cache file.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("User-Agent", "ExampleMaps/1.58 Android");
                if (!info.elevation) connection.setRequestProperty("Referer", "https://www.arcgis.com/");

                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    lastError = "HTTP " + status;
                    // Only server errors, timeouts and rate limits are retried
                    if ((status >= 500 || status == 408 || status == 429) && attempt < attempts) continue;
                    break;
                }

                // The body is validated before writeAtomic, so a rejected response never replaces
                // an existing cached file.
                byte[] data = readLimited(connection, info.maxBytes);
                validate(data, info.elevation);
                writeAtomic(cacheFile, data);
                pruneCache();
                return fileResponse(cacheFile, info.mimeType, "rede");
            } catch (Exception error) {
                // Size-limit, validation and I/O failures all land here, and the loop goes on to
                // the next attempt if one remains.
                lastError = error.getClass().getSimpleName() + ": " + safe(error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        // Once every attempt has failed, stale cached data is preferred over an error.
        if (cacheFile.isFile()) {
            Log.w(TAG, "Usando cache após falha: " + lastError);
            return fileResponse(cacheFile, info.mimeType, "fallback");
        }
        return errorResponse(504, "Terreno indisponível", lastError);
    }

    /**
     * Example: with prefix /api/terrain, the path /api/terrain/contours/14/6000/8000.pbf gives the
     * endpoint /contours/14/6000/8000.pbf.
     */
    private static RequestInfo resolve(Uri uri, String apiPrefix) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Requiring the slash stops a path such as the prefix followed directly by letters from
        // matching.
        if (!path.startsWith(apiPrefix + "/")) throw new IllegalArgumentException("Prefixo inválido");
        String endpoint = path.substring(apiPrefix.length());

        if ("/elevation".equals(endpoint)) {
            double latitude = parseCoordinate(uri.getQueryParameter("latitude"), -90, 90, "latitude");
            double longitude = parseCoordinate(uri.getQueryParameter("longitude"), -180, 180, "longitude");
            // Rounding to six decimals with Locale.US gives dot separators, and coordinates that
            // differ only beyond the sixth decimal share one cache file.
            String latText = String.format(Locale.US, "%.6f", latitude);
            String lonText = String.format(Locale.US, "%.6f", longitude);
            String remote = Uri.parse(ELEVATION_BASE).buildUpon()
                    .appendQueryParameter("latitude", latText)
                    .appendQueryParameter("longitude", lonText)
                    .build().toString();
            // Example: -23.5 and -46.6 become elevation_m23_500000_m46_600000, keeping the key a
            // plain filename.
            String cacheKey = "elevation_" + latText.replace('-', 'm').replace('.', '_')
                    + "_" + lonText.replace('-', 'm').replace('.', '_');
            // Elevation replies are capped at 128 KiB.
            return new RequestInfo(remote, cacheKey, ".json", "application/json", 128L * 1024L,
                    ELEVATION_CACHE_MAX_AGE_MS, true);
        }

        if (!endpoint.startsWith("/contours/")) throw new IllegalArgumentException("Recurso de terreno não permitido");
        // The path order is z/y/x, the same order the remote tile URL uses.
        String[] parts = endpoint.substring("/contours/".length()).split("/");
        if (parts.length != 3 || !parts[2].endsWith(".pbf")) throw new IllegalArgumentException("Tile de curvas inválido");
        int z = parseInt(parts[0], "zoom");
        int y = parseInt(parts[1], "linha");
        // Drops the four characters of ".pbf" before parsing the column.
        int x = parseInt(parts[2].substring(0, parts[2].length() - 4), "coluna");
        if (z < 11 || z > 16) throw new IllegalArgumentException("Zoom de curvas fora do limite");
        // At zoom z the grid has 2^z tiles per side, so valid indexes are 0..2047 at z 11 and
        // 0..65535 at z 16.
        int max = (1 << z) - 1;
        if (x < 0 || x > max || y < 0 || y > max) throw new IllegalArgumentException("Coordenada de tile inválida");
        String remote = CONTOURS_BASE + "/" + z + "/" + y + "/" + x + ".pbf";
        // The cache key puts x before y, unlike the remote path.
        return new RequestInfo(remote, "contour_" + z + "_" + x + "_" + y, ".pbf",
                "application/x-protobuf", 3L * 1024L * 1024L, CONTOUR_CACHE_MAX_AGE_MS, false);
    }

    /**
     * Returns true when the connectivity service is missing or the query throws, so a fetch is
     * still tried in those cases.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return true;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * The limit is checked first against Content-Length and again while streaming, because the
     * header may be absent (parsed as 0) or wrong.
     */
    private static byte[] readLimited(HttpURLConnection connection, long maxBytes) throws Exception {
        long declared = parseLong(connection.getHeaderField("Content-Length"));
        if (declared > maxBytes) throw new IllegalStateException("Resposta maior que o limite");
        try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > maxBytes) throw new IllegalStateException("Resposta excedeu o limite");
                output.write(buffer, 0, read);
            }
            // An empty body is rejected even when the status was 2xx.
            if (total == 0) throw new IllegalStateException("Resposta vazia");
            return output.toByteArray();
        }
    }

    /**
     * Contour tiles only need four bytes. Elevation text must mention an elevation field and must
     * not contain "error":true; these are text checks, not a JSON parse.
     */
    private static void validate(byte[] data, boolean elevation) {
        if (!elevation) {
            if (data.length < 4) throw new IllegalStateException("Tile de curvas vazio");
            return;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        if (!text.contains("\"elevation\"") || text.contains("\"error\":true")) {
            throw new IllegalStateException("Resposta de altitude inválida");
        }
    }

    private static void writeAtomic(File target, byte[] data) throws Exception {
        // The thread id in the name keeps two threads writing the same key from sharing one temp
        // file.
        File temp = new File(target.getParentFile(), target.getName() + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(data);
            // Forces the bytes to storage before the temp file takes the target's place.
            output.getFD().sync();
        }
        // The old entry is removed first. If it cannot be deleted, the write fails and handle
        // treats it as a fetch failure.
        if (target.exists() && !target.delete()) throw new IllegalStateException("Não foi possível renovar o cache");
        // If the rename fails, the data is written straight to the target and the temp file is
        // deleted, or marked for deletion at exit.
        if (!temp.renameTo(target)) {
            try (FileOutputStream output = new FileOutputStream(target)) {
                output.write(data);
            }
            if (!temp.delete()) temp.deleteOnExit();
        }
    }

    /**
     * Runs only when the total exceeds 24 MiB, then deletes the oldest files by modification time
     * until at most 80% remains (20,132,659 bytes). Temp files are excluded from the list.
     */
    private synchronized void pruneCache() {
        File[] files = cacheDir.listFiles(file -> file.isFile() && !file.getName().endsWith(".tmp"));
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= CACHE_LIMIT_BYTES) return;
        Arrays.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
        for (File file : files) {
            if (total <= (CACHE_LIMIT_BYTES * 80L) / 100L) break;
            long length = file.length();
            // Only a successful delete lowers the total, so a file that cannot be removed is
            // skipped.
            if (file.delete()) total -= length;
        }
    }

    /**
     * A charset is given only for JSON. If the file cannot be opened, a 500 JSON error is returned
     * instead.
     */
    private static WebResourceResponse fileResponse(File file, String mimeType, String source) {
        try {
            WebResourceResponse response = new WebResourceResponse(mimeType,
                    mimeType.contains("json") ? "UTF-8" : null,
                    new FileInputStream(file));
            response.setStatusCodeAndReasonPhrase(200, "OK");
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "public, max-age=86400");
            headers.put("X-Native-Terrain", "1");
            headers.put("X-PWA-Cache", source);
            response.setResponseHeaders(headers);
            return response;
        } catch (Exception error) {
            return errorResponse(500, "Falha no cache de terreno", error.getMessage());
        }
    }

    /**
     * Errors carry a no-store header so the WebView keeps no copy. The reason phrase is generic
     * except for 503 and 504.
     */
    private static WebResourceResponse errorResponse(int status, String label, String detail) {
        String body = "{\"erro\":\"" + escapeJson(label) + "\",\"detalhe\":\"" + escapeJson(safe(detail)) + "\"}";
        WebResourceResponse response = new WebResourceResponse("application/json", "UTF-8",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        response.setStatusCodeAndReasonPhrase(status, status == 503 ? "Service Unavailable"
                : status == 504 ? "Gateway Timeout" : "Error");
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        headers.put("X-Native-Terrain", "1");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * A missing parameter (null) makes parseDouble throw and is reported like a bad value. NaN and
     * infinities are rejected as well.
     */
    private static double parseCoordinate(String text, double min, double max, String name) {
        try {
            double value = Double.parseDouble(text);
            if (!Double.isFinite(value) || value < min || value > max) throw new NumberFormatException();
            return value;
        } catch (Exception error) {
            throw new IllegalArgumentException(name + " inválida");
        }
    }

    private static int parseInt(String text, String name) {
        try {
            return Integer.parseInt(text);
        } catch (Exception error) {
            throw new IllegalArgumentException(name + " inválido");
        }
    }

    /**
     * A missing or unparsable Content-Length reads as 0, which passes the early size check.
     */
    private static long parseLong(String text) {
        try {
            return Long.parseLong(text == null ? "0" : text);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String safe(String text) {
        return text == null ? "" : text;
    }

    private static String escapeJson(String text) {
        // Backslashes are escaped first so the ones added before quotes are not doubled. Line
        // breaks become spaces.
        return safe(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", " ").replace("\n", " ");
    }

    /**
     * Result of resolve: where to fetch from, how to name and check the cached file, and its size
     * and freshness limits.
     */
    private static final class RequestInfo {
        final String remoteUrl;
        final String cacheKey;
        final String extension;
        final String mimeType;
        final long maxBytes;
        final long maxCacheAgeMs;
        final boolean elevation;

        RequestInfo(String remoteUrl, String cacheKey, String extension, String mimeType,
                    long maxBytes, long maxCacheAgeMs, boolean elevation) {
            this.remoteUrl = remoteUrl;
            this.cacheKey = cacheKey;
            this.extension = extension;
            this.mimeType = mimeType;
            this.maxBytes = maxBytes;
            this.maxCacheAgeMs = maxCacheAgeMs;
            this.elevation = elevation;
        }
    }
}
