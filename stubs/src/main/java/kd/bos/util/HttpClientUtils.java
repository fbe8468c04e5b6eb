/*
 * Stand-in for the platform's HTTP client, over HttpURLConnection.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientUtils {
    private static final int TIMEOUT = 10000;

    /**
     * GET with the parameters in the query string; the answer body whatever the status.
     */
    public static String get(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=')
                        .append(encode(String.valueOf(entry.getValue())));
            }
        }
        String target = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        return read(conn);
    }

    /**
     * POST of the body as JSON; the answer body whatever the status.
     */
    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        try (java.io.OutputStream out = conn.getOutputStream()) {
            out.write(JSONUtils.toString(body).getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = body.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
