/*
 * Answers a WebView's requests for the virtual host app.local and returns null for any other
 * scheme or host, leaving those requests unhandled here. Non-GET requests get a 405 JSON error.
 * Paths under the three native API prefixes go to the matching client's handle along with the
 * prefix. Any other path is read from the APK assets under www, with a MIME type and encoding
 * taken from the file extension and a no-cache header.
 */
package com.elnevan.fernandesmaps;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

final class LocalContentClient {
    static final String APP_HOST = "app.local";
    static final String APP_URL = "https://" + APP_HOST + "/index.html";

    private static final String CENSIPAM_API_PREFIX = "/native-api/censipam";
    private static final String NASA_FIRMS_API_PREFIX = "/native-api/nasa-firms";
    private static final String TERRAIN_API_PREFIX = "/native-api/terrain";

    private final Context context;
    private final NativeCensipamClient censipamClient;
    private final NativeNasaFirmsClient nasaFirmsClient;
    private final NativeTerrainClient terrainClient;

    LocalContentClient(Context context) {
        // Keeps the application context rather than the caller's, so this object and the three
        // clients, which share it, never hold on to an Activity.
        this.context = context.getApplicationContext();
        this.censipamClient = new NativeCensipamClient(this.context);
        this.nasaFirmsClient = new NativeNasaFirmsClient(this.context);
        this.terrainClient = new NativeTerrainClient(this.context);
    }

    WebResourceResponse intercept(Uri requestUri, String method) {
        if (requestUri == null || !"https".equalsIgnoreCase(requestUri.getScheme()) || !APP_HOST.equalsIgnoreCase(requestUri.getHost())) {
            return null;
        }

        // A null method also fails this check, so HEAD, POST or a missing method all get 405
        // before any routing, and the native clients only ever see GET.
        if (!"GET".equalsIgnoreCase(method)) {
            return response(
                405,
                "Method Not Allowed",
                "application/json",
                "UTF-8",
                new ByteArrayInputStream("{\"erro\":\"Método não permitido\"}".getBytes(StandardCharsets.UTF_8))
            );
        }

        // A null path is treated as root and so serves index.html.
        String path = requestUri.getPath() == null ? "/" : requestUri.getPath();
        // Requiring either an exact match or the prefix plus a slash keeps "/native-api/censipamX"
        // away from the client; it falls through to the assets instead.
        if (path.equals(CENSIPAM_API_PREFIX) || path.startsWith(CENSIPAM_API_PREFIX + "/")) {
            return censipamClient.handle(requestUri, CENSIPAM_API_PREFIX);
        }
        if (path.equals(NASA_FIRMS_API_PREFIX) || path.startsWith(NASA_FIRMS_API_PREFIX + "/")) {
            return nasaFirmsClient.handle(requestUri, NASA_FIRMS_API_PREFIX);
        }
        if (path.equals(TERRAIN_API_PREFIX) || path.startsWith(TERRAIN_API_PREFIX + "/")) {
            return terrainClient.handle(requestUri, TERRAIN_API_PREFIX);
        }

        // For example, "/js/app.js" becomes "www/js/app.js".
        String assetPath = path.equals("/") ? "www/index.html" : "www" + path;
        if (assetPath.contains("..")) {
            return response(404, "Not Found", "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }

        try {
            // The stream is not closed here; it is handed to the response as its body.
            InputStream input = context.getAssets().open(assetPath);
            WebResourceResponse webResponse = response(200, "OK", mimeType(assetPath), encoding(assetPath), input);
            Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-cache");
            webResponse.setResponseHeaders(headers);
            return webResponse;
        } catch (IOException ignored) {
            return response(404, "Not Found", "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
    }

    private static WebResourceResponse response(
            int statusCode,
            String reason,
            String mimeType,
            String encoding,
            InputStream input) {
        WebResourceResponse response = new WebResourceResponse(mimeType, encoding, input);
        response.setStatusCodeAndReasonPhrase(statusCode, reason);
        return response;
    }

    private static String mimeType(String path) {
        // Lowercasing lets "LOGO.PNG" match; ".map" source maps are served as JSON, and unknown
        // extensions fall back to octet-stream.
        String normalized = path.toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".html")) return "text/html";
        if (normalized.endsWith(".js")) return "application/javascript";
        if (normalized.endsWith(".css")) return "text/css";
        if (normalized.endsWith(".geojson")) return "application/geo+json";
        if (normalized.endsWith(".json") || normalized.endsWith(".map")) return "application/json";
        if (normalized.endsWith(".png")) return "image/png";
        if (normalized.endsWith(".jpg") || normalized.endsWith(".jpeg")) return "image/jpeg";
        if (normalized.endsWith(".svg")) return "image/svg+xml";
        if (normalized.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    private static String encoding(String path) {
        String mimeType = mimeType(path);
        // Text, JavaScript and JSON types, including geo+json, get UTF-8. Images get null, so
        // "icon.svg" maps to image/svg+xml and has no encoding.
        if (mimeType.startsWith("text/") || mimeType.contains("javascript") || mimeType.contains("json")) {
            return "UTF-8";
        }
        return null;
    }
}
