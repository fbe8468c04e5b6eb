/*
 * Stand-in for the platform's JSON helper, over Jackson.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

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

    /**
     * As cast; properties the type does not have are skipped when asked, else refused.
     */
    public static Object cast(String json, Class<?> type, boolean ignoreUnknownProperties) throws IOException {
        ObjectReader reader = MAPPER.readerFor(type);
        return (ignoreUnknownProperties ? reader.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                : reader.with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)).readValue(json);
    }
}
