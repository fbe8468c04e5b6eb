/*
 * Stand-in for the platform's API request context: the current request and its JSON body, bound to the thread.
 */
package kd.bos.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ApiRequestContext {
    private static final ThreadLocal<ApiRequestContext> CURRENT = new ThreadLocal<>();
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final HttpServletRequest request;
    private String body;

    private ApiRequestContext(HttpServletRequest request) {
        this.request = request;
    }

    public static void initThreadLocal(HttpServletRequest request, HttpServletResponse response) {
        CURRENT.set(new ApiRequestContext(request));
    }

    public static ApiRequestContext get() {
        return CURRENT.get();
    }

    /**
     * Parses the request body as JSON; an empty body gives an empty object of the asked type. Into a
     * map, plain values arrive as text, as form fields would.
     */
    @SuppressWarnings("unchecked")
    public <T> T getPostData(Class<T> type) {
        try {
            if (body == null) {
                byte[] bytes = readAll(request);
                body = new String(bytes, StandardCharsets.UTF_8);
            }
            T data = MAPPER.readValue(body.trim().isEmpty() ? "{}" : body, type);
            if (data instanceof Map) {
                for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) data).entrySet()) {
                    Object value = entry.getValue();
                    if (value != null && !(value instanceof Map) && !(value instanceof List)) {
                        entry.setValue(String.valueOf(value));
                    }
                }
            }
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] readAll(HttpServletRequest request) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        java.io.InputStream in = request.getInputStream();
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
