/*
 * Serves fire-detection CSV data from NASA FIRMS to a WebView by turning an intercepted request
 * path into a fixed remote URL, downloading it in up to three attempts and keeping the last good
 * copy on disk. handle drives the flow: resolveRequest checks the route and yields a cache key and
 * URL, downloadToFile and validateCsv check the body in a temporary file, and replaceFile and
 * saveMetadata promote it to the key's .csv and .properties pair. When every attempt fails, a
 * cached copy no older than twelve hours is returned instead; otherwise a JSON error is returned.
 * fileResponse and errorResponse build the responses, and both add permissive CORS and no-store
 * headers.
 */
package com.elnevan.fernandesmaps;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Cliente nativo NASA FIRMS com cache persistente; o cache de até 12 horas é usado quando a rede falha.
 *
 * <p>Contrato recebido pela WebView: {@code <prefixo>/<sensor>/<período>}.</p>
 *
 * <p>Períodos permitidos: {@code 24h} e {@code 7d}. Sensores permitidos: {@code noaa20},
 * {@code noaa21}, {@code snpp} e {@code goes} (GOES_NRT somente 24h e somente quando houver MAP_KEY).
 */
final class NativeNasaFirmsClient {

    private static final String TAG = "NASA-FIRMS-Nativo";
    private static final String REMOTE_BASE = "https://firms.modaps.eosdis.nasa.gov/data/active_fire";
    /**
     * 12 h is 43,200,000 ms, the maximum age of cached data that handle will return after a
     * failure.
     */
    private static final long CACHE_MAX_AGE_MS = 12L * 60L * 60L * 1000L;
    /**
     * 20 MiB is 20,971,520 bytes, checked against both the declared Content-Length and the bytes
     * actually read.
     */
    private static final long MAX_RESPONSE_BYTES = 20L * 1024L * 1024L;
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Placed verbatim as the bounding-box segment of the GOES area URL; the other sensors download
     * whole files and do not use it.
     */
    private static final String GOIAS_BBOX = "-53.35,-19.75,-45.65,-12.15";
    /**
     * Read once when the class loads; if it is empty, resolveRequest rejects the goes sensor,
     * which becomes a 400.
     */
    private static final String NASA_FIRMS_MAP_KEY = BuildConfig.NASA_FIRMS_MAP_KEY;
    private static final String API_AREA_BASE = "https://firms.modaps.eosdis.nasa.gov/api/area/csv";

    /**
     * Shared by all requests; it holds <key>.csv, <key>.properties and short-lived temp files.
     */
    private final File cacheDir;

    NativeNasaFirmsClient(Context context) {
        this.cacheDir = new File(context.getCacheDir(), "nasa-firms-nativo");
        // A failure here is only logged; later writes into the missing directory throw inside the
        // attempt loop and end as a cache fallback or a 504.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(TAG, "Não foi possível criar o cache nativo");
        }
    }

    /**
     * Every path returns a response and none returns null: 400 for bad routes, 200 with network or
     * cached data, 500 if the CSV can't be opened, otherwise 504. The calling thread blocks during
     * network I/O and retry sleeps.
     */
    WebResourceResponse handle(Uri uri, String prefix) {
        final RequestInfo request;
        try {
            request = resolveRequest(uri, prefix);
        } catch (IllegalArgumentException e) {
            return errorResponse(400, "Rota NASA FIRMS inválida", e.getMessage());
        }

        File csvFile = new File(cacheDir, request.cacheKey + ".csv");
        File metaFile = new File(cacheDir, request.cacheKey + ".properties");

        String lastError = "NASA FIRMS indisponível";
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            if (attempt > 1) {
                try {
                    // The delay grows with the attempt number: 1400 ms before the second attempt
                    // and 2100 ms before the third.
                    Thread.sleep(700L * attempt);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and skips the remaining attempts, so control
                    // falls through to the cache check.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // The thread id in the name keeps concurrent calls for the same key on different
            // threads from writing to one temp file.
            File tmpFile = new File(cacheDir, request.cacheKey + "." + Thread.currentThread().getId() + ".tmp");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.remoteUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(60_000);
                connection.setReadTimeout(120_000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "text/csv,*/*;q=0.8");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("User-Agent", "FernandesMaps/1.2 Android");

                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    lastError = "HTTP " + status;
                    Log.w(TAG, request.cacheKey + ": " + lastError + " em tentativa " + attempt);
                    // Only 408, 429 and 5xx are retried; a 404, for example, ends the loop at once
                    // and goes straight to the cache fallback.
                    if (!shouldRetry(status)) {
                        break;
                    }
                    continue;
                }

                // The order matters: the body is checked in the temp file before it replaces the
                // cached CSV, so a bad download leaves the previous copy in place.
                downloadToFile(connection, tmpFile);
                validateCsv(tmpFile);
                replaceFile(tmpFile, csvFile);

                Properties metadata = new Properties();
                // savedAt is written only after the CSV is in place; it is the timestamp the
                // fallback age check reads.
                metadata.setProperty("savedAt", String.valueOf(System.currentTimeMillis()));
                metadata.setProperty("source", request.remoteUrl);
                saveMetadata(metaFile, metadata);

                Log.i(TAG, request.cacheKey + " atualizado em tentativa " + attempt);
                return fileResponse(csvFile, metadata, "rede");
            } catch (Exception e) {
                // A failure in downloading, validating, replacing or writing metadata lands here
                // and moves on to the next attempt.
                lastError = e.getClass().getSimpleName() + ": " + safe(e.getMessage());
                Log.w(TAG, request.cacheKey + ": tentativa " + attempt + " falhou: " + lastError);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // After a successful rename the temp file no longer exists, so this only removes
                // failed or partial downloads.
                if (tmpFile.exists() && !tmpFile.delete()) {
                    tmpFile.deleteOnExit();
                }
            }
        }

        Properties metadata = loadMetadata(metaFile);
        long savedAt = parseLong(metadata.getProperty("savedAt"));
        long age = System.currentTimeMillis() - savedAt;
        // All four conditions must hold. If savedAt is five hours old, age is 18,000,000 ms and
        // the file is served as fallback. Missing metadata gives savedAt 0 and is refused, and a
        // clock set backwards gives a negative age and is refused.
        if (csvFile.isFile() && savedAt > 0 && age >= 0 && age <= CACHE_MAX_AGE_MS) {
            Log.w(TAG, request.cacheKey + ": usando cache após falha: " + lastError);
            return fileResponse(csvFile, metadata, "fallback");
        }

        return errorResponse(504, "NASA FIRMS indisponível", lastError);
    }

    /**
     * With prefix "/firms", the path "/firms/snpp/7d" yields key "snpp_7d" and the SUOMI 7d file
     * under REMOTE_BASE. The path "/firms/snpp" has one part and is rejected. Every rejection is
     * an IllegalArgumentException, which handle turns into a 400.
     */
    private static RequestInfo resolveRequest(Uri uri, String prefix) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (!path.startsWith(prefix + "/")) {
            throw new IllegalArgumentException("Prefixo inválido");
        }

        // String.split drops trailing empty strings, so a trailing slash, as in
        // "/firms/noaa20/24h/", still yields two parts.
        String[] parts = path.substring((prefix + "/").length()).split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Informe sensor e período");
        }

        String sensor = parts[0];
        String period = parts[1];
        if (!"24h".equals(period) && !"7d".equals(period)) {
            throw new IllegalArgumentException("Período não permitido");
        }

        String sourcePath;
        switch (sensor) {
            case "noaa20":
                sourcePath = "/noaa-20-viirs-c2/csv/J1_VIIRS_C2_South_America_" + period + ".csv";
                break;
            case "noaa21":
                sourcePath = "/noaa-21-viirs-c2/csv/J2_VIIRS_C2_South_America_" + period + ".csv";
                break;
            case "snpp":
                sourcePath = "/suomi-npp-viirs-c2/csv/SUOMI_VIIRS_C2_South_America_" + period + ".csv";
                break;
            // goes returns early and skips the shared return below; its URL is built on the area
            // API base with the map key, the bounding box and a trailing "1" segment.
            case "goes": {
                if (!"24h".equals(period)) {
                    throw new IllegalArgumentException("GOES_NRT usa somente a janela de 24h");
                }
                if (NASA_FIRMS_MAP_KEY.isEmpty()) {
                    throw new IllegalArgumentException("NASA FIRMS MAP_KEY não configurada; GOES_NRT desativado");
                }
                String goesUrl = API_AREA_BASE + "/" + NASA_FIRMS_MAP_KEY
                        + "/GOES_NRT/" + GOIAS_BBOX + "/1";
                return new RequestInfo("goes_24h", goesUrl);
            }
            default:
                throw new IllegalArgumentException("Sensor não permitido");
        }

        return new RequestInfo(sensor + "_" + period, REMOTE_BASE + sourcePath);
    }

    private static void downloadToFile(HttpURLConnection connection, File destination) throws IOException {
        // A missing or non-numeric Content-Length parses to 0 and passes this check, so the
        // running total below is then the only limit.
        long declaredSize = parseLong(connection.getHeaderField("Content-Length"));
        if (declaredSize > MAX_RESPONSE_BYTES) {
            throw new IOException("Resposta maior que o limite de segurança");
        }

        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(destination))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                // The limit is checked before each write, so no more than the limit is written
                // before the exception; handle's finally block then removes the temp file.
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("Resposta excedeu o limite de segurança");
                }
                output.write(buffer, 0, read);
            }
        }
        // An empty body counts as an error even when the status is 2xx.
        if (total == 0) {
            throw new IOException("Resposta vazia");
        }
    }

    /**
     * Only the first read of up to 256 bytes is inspected, so the three column names must appear
     * within that prefix; toLowerCase makes the match case-insensitive.
     */
    private static void validateCsv(File file) throws IOException {
        byte[] buffer = new byte[256];
        int read;
        try (FileInputStream input = new FileInputStream(file)) {
            read = input.read(buffer);
        }
        // Math.max covers the -1 returned for an empty file; it gives an empty string, which fails
        // the check.
        String start = new String(buffer, 0, Math.max(0, read), StandardCharsets.UTF_8).toLowerCase();
        if (!start.contains("latitude") || !start.contains("longitude") || !start.contains("acq_date")) {
            throw new IOException("Conteúdo recebido não é um CSV FIRMS válido");
        }
    }

    /**
     * Deletes the old target first, then tries a rename; if the rename fails, the bytes are copied
     * and the source is deleted or marked for deletion at exit.
     */
    private static void replaceFile(File source, File target) throws IOException {
        if (target.exists() && !target.delete()) {
            throw new IOException("Não foi possível atualizar o cache");
        }
        if (!source.renameTo(target)) {
            try (FileInputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            }
            if (!source.delete()) {
                source.deleteOnExit();
            }
        }
    }

    /**
     * The FileInputStream is left open for the WebView to read. The cacheState ("rede" or
     * "fallback") and savedAt go into headers so page code can tell where the data came from.
     */
    private static WebResourceResponse fileResponse(File csvFile, Properties metadata, String cacheState) {
        try {
            WebResourceResponse response = new WebResourceResponse(
                    "text/csv",
                    "UTF-8",
                    new FileInputStream(csvFile)
            );
            response.setStatusCodeAndReasonPhrase(200, "OK");
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-store");
            headers.put("X-Native-NASA-FIRMS", "1");
            headers.put("X-PWA-Cache", cacheState);
            headers.put("X-PWA-Cache-Saved-At", metadata.getProperty("savedAt", "0"));
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException e) {
            return errorResponse(500, "Falha no cache NASA FIRMS", e.getMessage());
        }
    }

    private static WebResourceResponse errorResponse(int statusCode, String title, String detail) {
        // The body is JSON with the keys "erro" and "detalhe"; a null detail becomes an empty
        // string.
        String body = "{\"erro\":\"" + escapeJson(title) + "\",\"detalhe\":\"" + escapeJson(safe(detail)) + "\"}";
        WebResourceResponse response = new WebResourceResponse(
                "application/json",
                "UTF-8",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))
        );
        // Only 504 gets its own reason phrase; 400 and 500 both use "Error".
        response.setStatusCodeAndReasonPhrase(statusCode, statusCode == 504 ? "Gateway Timeout" : "Error");
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        headers.put("X-Native-NASA-FIRMS", "1");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * Rewrites the whole properties file on each save.
     */
    private static void saveMetadata(File metaFile, Properties metadata) throws IOException {
        try (FileOutputStream output = new FileOutputStream(metaFile)) {
            metadata.store(output, "Fernandes Maps - cache NASA FIRMS");
        }
    }

    private static Properties loadMetadata(File metaFile) {
        Properties metadata = new Properties();
        if (!metaFile.isFile()) {
            return metadata;
        }
        try (FileInputStream input = new FileInputStream(metaFile)) {
            metadata.load(input);
        } catch (IOException ignored) {
            // Metadados ilegíveis: sem savedAt o cache não é usado como fallback.
        }
        return metadata;
    }

    /**
     * Null, empty or non-numeric input gives 0, which callers read as unknown: no declared size,
     * or no usable savedAt.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "0" : value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled; for example, a"b becomes a\"b.
     */
    private static String escapeJson(String value) {
        return safe(value)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private static boolean shouldRetry(int status) {
        return status == 408 || status == 429 || status >= 500;
    }

    /**
     * cacheKey names the files on disk and remoteUrl is fetched on each attempt; goes always maps
     * to the key goes_24h.
     */
    private static final class RequestInfo {
        final String cacheKey;
        final String remoteUrl;

        RequestInfo(String cacheKey, String remoteUrl) {
            this.cacheKey = cacheKey;
            this.remoteUrl = remoteUrl;
        }
    }
}
