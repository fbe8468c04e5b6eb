/*
 * Stand-in for the platform's JSON helper, over Jackson.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object cast(String json, Class<?> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
