/*
 * Turns a request on a local route into a GET against the remote fire-panel API, trying up to
 * three times, and answers the WebView with a WebResourceResponse. handle builds the remote URL,
 * names both cache files after the SHA-256 of that URL, and streams a 2xx body through a temporary
 * file into the data file. It then records the content type, save time and wind date in a
 * properties file. When every attempt fails it serves the cached data file if it is recent enough,
 * otherwise a JSON error. handle is synchronized, so calls on one instance never write the same
 * temporary file at the same time.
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
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Cliente HTTP nativo para a API do CENSIPAM.
 *
 * Usa HttpURLConnection e mantém uma cópia local da última resposta válida,
 * devolvida quando todas as tentativas na rede falham.
 */
final class NativeCensipamClient {

    private static final String TAG = "CENSIPAM-Nativo";
    private static final String REMOTE_BASE =
            "https://panorama.sipam.gov.br/painel-do-fogo/api/v1";
    /**
     * Upper bound of 90 MiB (94,371,840 bytes), checked against both the declared Content-Length
     * and the bytes actually read.
     */
    private static final long MAX_RESPONSE_BYTES = 90L * 1024L * 1024L;
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Holds one .data and one .properties file per remote URL; a failed mkdirs is only logged, so
     * later writes can fail and go through the retry loop's exception path.
     */
    private final File cacheDir;

    NativeCensipamClient(Context context) {
        cacheDir = new File(context.getCacheDir(), "censipam-nativo");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(TAG, "Não foi possível criar o cache nativo");
        }
    }

    /**
     * Returns 400 for a path outside routePrefix, the 2xx status with the freshly written cache
     * file, 200 with an older cache entry after failures, or 504 carrying the last error text.
     */
    synchronized WebResourceResponse handle(Uri requestUri, String routePrefix) {
        final String remoteUrl;
        try {
            remoteUrl = buildRemoteUrl(requestUri, routePrefix);
        } catch (IllegalArgumentException error) {
            return errorResponse(400, "Rota CENSIPAM inválida", error.getMessage());
        }

        // The hash is taken from the URL without the attempt parameter, so all retries of one
        // request read and write the same cache entry.
        final String key = sha256(remoteUrl);
        final File cacheData = new File(cacheDir, key + ".data");
        final File cacheMeta = new File(cacheDir, key + ".properties");
        // Wind routes get a longer timeout (180 s instead of 75 s) and a shorter fallback age
        // further down.
        final boolean windRoute = remoteUrl.contains("/meteorologia/wrf/vento");
        final int timeoutMs = windRoute ? 180000 : 75000;
        String lastError = "API indisponível";

        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            if (attempt > 1) {
                try {
                    // Backoff grows with the attempt number: 1800 ms before the second try and
                    // 2700 ms before the third. An interrupt restores the flag and skips straight
                    // to the fallback.
                    Thread.sleep(900L * attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            final File tmpData = new File(cacheDir, key + ".tmp");
            HttpURLConnection connection = null;
            try {
                // From the second attempt on, a unique query parameter is added so the repeated
                // request differs from the first; the no-cache headers below serve the same end.
                final String url = addAttemptIdentifier(remoteUrl, attempt);
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("User-Agent", "FernandesMaps/1.58 Android");

                final int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    // The body goes to a temp file first and only replaces the cache after a
                    // complete, non-empty download within the limit, so a failed read leaves the
                    // previous copy in place.
                    downloadToFile(connection, tmpData);
                    replaceFile(tmpData, cacheData);
                    final Properties metadata = new Properties();
                    metadata.setProperty("savedAt", String.valueOf(System.currentTimeMillis()));
                    metadata.setProperty("contentType", cleanContentType(connection.getContentType()));
                    metadata.setProperty("windDate", safe(connection.getHeaderField("X-Wind-Date")));
                    saveMetadata(cacheMeta, metadata);
                    Log.i(TAG, "HTTP " + code + " em tentativa " + attempt + ": " + remoteUrl);
                    return fileResponse(cacheData, metadata, "rede", code);
                }
                lastError = "HTTP " + code;
                Log.w(TAG, lastError + " em tentativa " + attempt + ": " + remoteUrl);
                // Only 408, 429 and 5xx are retried; any other status, such as 404, ends the loop
                // at once and falls through to the cache check.
                if (!shouldRetry(code)) {
                    break;
                }
            } catch (Exception error) {
                // Timeouts, I/O errors and the size or empty-body checks from downloadToFile all
                // land here and lead to another attempt.
                lastError = error.getClass().getSimpleName() + ": " + safe(error.getMessage());
                Log.w(TAG, "Tentativa " + attempt + " falhou: " + lastError);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Removes any leftover partial download; if deletion fails the file is scheduled
                // for removal when the JVM exits.
                if (tmpData.exists() && !tmpData.delete()) {
                    tmpData.deleteOnExit();
                }
            }
        }

        final Properties metadata = loadMetadata(cacheMeta);
        // A missing or unparsable savedAt becomes 0, which rules out the fallback.
        final long savedAt = parseLong(metadata.getProperty("savedAt"));
        final long maxAgeMs = windRoute ? 6L * 60L * 60L * 1000L : 48L * 60L * 60L * 1000L;
        final long ageMs = System.currentTimeMillis() - savedAt;
        // Example: a wind entry saved 7 hours ago is over the 6-hour limit and yields 504, while
        // any other route accepts an entry up to 48 hours old. A negative age, as after the clock
        // moves backwards, is refused too.
        if (cacheData.isFile() && savedAt > 0L && ageMs >= 0L && ageMs <= maxAgeMs) {
            Log.w(TAG, "Usando última resposta válida após falha: " + lastError);
            return fileResponse(cacheData, metadata, "fallback", 200);
        }
        return errorResponse(504, "CENSIPAM indisponível", lastError);
    }

    /**
     * Example: with routePrefix /api/censipam, the request /api/censipam/focos?x=1&_pwa=2 maps to
     * the API base plus /focos?x=1. A suffix without a leading slash or containing '..' is refused
     * and handle turns the exception into a 400.
     */
    private static String buildRemoteUrl(Uri requestUri, String routePrefix) {
        final String path = requestUri.getPath() == null ? "" : requestUri.getPath();
        if (!path.startsWith(routePrefix)) {
            throw new IllegalArgumentException("Prefixo inválido");
        }
        String suffix = path.substring(routePrefix.length());
        if (!suffix.startsWith("/") || suffix.contains("..")) {
            throw new IllegalArgumentException("Caminho inválido");
        }

        final Uri.Builder builder = Uri.parse(REMOTE_BASE + suffix).buildUpon();
        // clearQuery drops any query Uri.parse found in the suffix; the request's own parameters
        // are then copied, keeping repeated values, except the internal _pwa and _native markers.
        builder.clearQuery();
        for (String name : requestUri.getQueryParameterNames()) {
            if ("_pwa".equals(name) || "_native".equals(name)) {
                continue;
            }
            for (String value : requestUri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build().toString();
    }

    /**
     * Attempt 1 returns the URL unchanged; later attempts append _native=<current
     * millis>-<attempt>, so the second try ends in -2.
     */
    private static String addAttemptIdentifier(String url, int attempt) {
        if (attempt <= 1) {
            return url;
        }
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("_native", System.currentTimeMillis() + "-" + attempt)
                .build()
                .toString();
    }

    private static void downloadToFile(HttpURLConnection connection, File target) throws IOException {
        // A missing or non-numeric Content-Length parses to 0 and passes this check, leaving the
        // running total as the only limit.
        final long declared = parseLong(connection.getHeaderField("Content-Length"));
        if (declared > MAX_RESPONSE_BYTES) {
            throw new IOException("Resposta maior que o limite de segurança");
        }

        long total = 0L;
        byte[] buffer = new byte[64 * 1024];
        try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("Resposta excedeu o limite de segurança");
                }
                output.write(buffer, 0, read);
            }
        }
        // Zero bytes counts as a failure, so an empty 2xx body never overwrites an earlier cached
        // copy.
        if (total == 0L) {
            throw new IOException("Resposta vazia");
        }
    }

    /**
     * The old target is deleted before the rename; if renameTo returns false the bytes are copied
     * instead and the temp file removed afterwards.
     */
    private static void replaceFile(File tmp, File target) throws IOException {
        if (target.exists() && !target.delete()) {
            throw new IOException("Não foi possível atualizar o cache");
        }
        if (tmp.renameTo(target)) {
            return;
        }
        try (FileInputStream input = new FileInputStream(tmp);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        if (!tmp.delete()) {
            tmp.deleteOnExit();
        }
    }

    private static void saveMetadata(File file, Properties metadata) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            metadata.store(output, "Fernandes Maps - cache CENSIPAM");
        }
    }

    /**
     * Never throws: a missing or unreadable file yields empty or partial properties, which handle
     * treats as having no valid save time.
     */
    private static Properties loadMetadata(File file) {
        Properties metadata = new Properties();
        if (!file.isFile()) {
            return metadata;
        }
        try (FileInputStream input = new FileInputStream(file)) {
            metadata.load(input);
        } catch (IOException ignored) {
            // Metadados ilegíveis: segue com o que foi carregado.
        }
        return metadata;
    }

    /**
     * The file stream opened here is read later by the WebView; a missing file raises
     * FileNotFoundException, an IOException, and becomes a 500. X-PWA-Cache tells the page whether
     * the body came from the network ("rede") or from the fallback.
     */
    private static WebResourceResponse fileResponse(File file, Properties metadata, String cache, int code) {
        try {
            final String mime = cleanContentType(metadata.getProperty("contentType"));
            WebResourceResponse response = new WebResourceResponse(
                    mime,
                    "UTF-8",
                    new FileInputStream(file)
            );
            response.setStatusCodeAndReasonPhrase(code, "OK");
            final Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Cache-Control", "no-store");
            headers.put("X-Native-CENSIPAM", "1");
            headers.put("X-PWA-Cache", cache);
            headers.put("X-PWA-Cache-Saved-At", metadata.getProperty("savedAt", "0"));
            final String windDate = metadata.getProperty("windDate", "");
            if (!windDate.isEmpty()) {
                headers.put("X-Wind-Date", windDate);
            }
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException error) {
            return errorResponse(500, "Falha no cache nativo", error.getMessage());
        }
    }

    /**
     * Builds the JSON object by hand with the fields erro and detalhe; escapeJson handles only
     * backslash, quote, newline and carriage return.
     */
    private static WebResourceResponse errorResponse(int code, String error, String detail) {
        final String body = "{\"erro\":\"" + escapeJson(error)
                + "\",\"detalhe\":\"" + escapeJson(safe(detail)) + "\"}";
        WebResourceResponse response = new WebResourceResponse(
                "application/json",
                "UTF-8",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))
        );
        response.setStatusCodeAndReasonPhrase(code, code == 504 ? "Gateway Timeout" : "Error");
        final Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store");
        headers.put("X-Native-CENSIPAM", "1");
        response.setResponseHeaders(headers);
        return response;
    }

    /**
     * Example: "Application/JSON; charset=utf-8" becomes "application/json"; null or blank input
     * defaults to application/json.
     */
    private static String cleanContentType(String contentType) {
        if (contentType == null || contentType.trim().isEmpty()) {
            return "application/json";
        }
        int semicolon = contentType.indexOf(';');
        final String value = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Yields 64 lowercase hex characters used as file names; if the digest is unavailable it falls
     * back to the shorter hex of String.hashCode, which different URLs can share.
     */
    private static String sha256(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(input.hashCode());
        }
    }

    /**
     * Null, empty or non-numeric input returns 0, which the size check and the fallback age check
     * both treat as unknown.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "0" : value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String escapeJson(String value) {
        return safe(value).replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Request timeout (408), too many requests (429) and any server error count as transient.
     */
    private static boolean shouldRetry(int statusCode) {
        return statusCode == 408 || statusCode == 429 || statusCode >= 500;
    }
}
