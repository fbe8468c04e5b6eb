/*
 * A text cache for login flows (nonces, counters, one-time tickets), shared by every instance.
 */
package kd.bos.login.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Values go in as strings and come out through toString. A missing key gives null.
 */
public class LoginCacheService {
    /**
     * 默认缓存时间（秒），长于接口时间戳允许的前后误差
     */
    private static final int DEFAULT_TIMEOUT = 600;

    /**
     * This is an instance field, so each instance fetches the cache named "login_cache" when it is
     * created.
     */
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("login_cache", new DistributeCacheHAPolicy(true, true));

    public String get(String key) {
        Object value = cache.get(key);
        return value == null ? null : value.toString();
    }

    public void put(String key, String value) {
        put(key, value, DEFAULT_TIMEOUT);
    }

    /**
     * The timeout is in seconds, as is DEFAULT_TIMEOUT.
     */
    public void put(String key, String value, int timeout) {
        cache.put(key, value, timeout);
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        // The time unit is chosen by the caller. For example, put(k, v, 5, TimeUnit.MINUTES) keeps
        // the value for 300 seconds.
        cache.put(key, value, timeout, unit);
    }

    public void remove(String key) {
        // The entry is ended by setting its remaining lifetime to zero rather than by a delete
        // call.
        cache.expireAfter(key, 0);
    }
}
