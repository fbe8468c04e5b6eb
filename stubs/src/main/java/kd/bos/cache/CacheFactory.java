/*
 * Stand-in for the platform's cache factory: one in-memory map with expiry per region name.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, name -> new MemoryCache());
    }

    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            Long deadline = deadlines.get(key);
            if (deadline != null && deadline <= System.currentTimeMillis()) {
                values.remove(key);
                deadlines.remove(key);
            }
            return values.get(key);
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            put(key, value, timeoutSeconds, TimeUnit.SECONDS);
        }

        @Override
        public void put(String key, String value, int timeout, TimeUnit unit) {
            if (value == null) {
                values.remove(key);
                deadlines.remove(key);
                return;
            }
            values.put(key, value);
            deadlines.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
        }

        @Override
        public void expireAfter(String key, int timeoutSeconds) {
            if (values.containsKey(key)) {
                deadlines.put(key, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds));
            }
        }
    }
}
