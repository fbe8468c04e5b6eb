/*
 * Stand-in for the platform's service registry: services.properties on the class path maps a service
 * interface's name (full or simple) to the class that serves it; one instance each.
 */
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static Properties registry;

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties props = new Properties();
            try (InputStream in = ServiceFactory.class.getResourceAsStream("/services.properties")) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            registry = props;
        }
        return registry;
    }

    /**
     * The service registered under that name; null when none is.
     */
    public static Object getService(String name) {
        String className = registry().getProperty(name);
        if (className == null) {
            return null;
        }
        return SERVICES.computeIfAbsent(className, key -> {
            try {
                return Class.forName(key).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static <T> T getService(Class<T> type) {
        Object service = getService(type.getName());
        return type.cast(service != null ? service : getService(type.getSimpleName()));
    }
}
