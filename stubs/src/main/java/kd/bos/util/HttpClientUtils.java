/*
 * Stand-in for the platform's HTTP client, over HttpURLConnection. An outside host a URL is fixed to
 * (say in svc_login_config.properties) may be sent elsewhere, e.g. to the sign-in stand-in, by the system
 * property "standin.host.<host>" = the address that replaces scheme, host and port.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        return get(url, headers, params, TIMEOUT, TIMEOUT);
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> params, int connectTimeout,
                             int readTimeout) throws IOException {
        String query = form(params);
        String target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        HttpURLConnection conn = (HttpURLConnection) target(target).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        return read(conn);
    }

    /**
     * POST of the body as JSON; the answer body whatever the status.
     */
    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        return postjson(url, headers, JSONUtils.toString(body));
    }

    public static String get(String url) throws IOException {
        return get(url, null, null);
    }

    /**
     * POST of the parameters as a form.
     */
    public static String post(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        return send(url, headers, "application/x-www-form-urlencoded;charset=utf-8", form(params));
    }

    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        return send(url, headers, "application/json;charset=utf-8", json);
    }

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body, int connectTimeout,
                                     int readTimeout) throws IOException {
        return send(url, headers, "application/json;charset=utf-8", JSONUtils.toString(body), connectTimeout, readTimeout);
    }

    private static String send(String url, Map<String, String> headers, String contentType, String body) throws IOException {
        return send(url, headers, contentType, body, TIMEOUT, TIMEOUT);
    }

    private static String send(String url, Map<String, String> headers, String contentType, String body, int connectTimeout,
                               int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) target(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    private static String form(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                form.append(form.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=')
                        .append(encode(String.valueOf(entry.getValue())));
            }
        }
        return form.toString();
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

    /**
     * The URL, or where "standin.host.<host>" sends its host.
     */
    private static URL target(String url) throws IOException {
        URL target = new URL(url);
        String mapped = System.getProperty("standin.host." + target.getHost());
        return mapped == null ? target : new URL(mapped.replaceAll("/+$", "") + target.getFile());
    }
}
