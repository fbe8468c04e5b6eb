/*
 * Stand-in for the platform's distributed cache region: text values that expire.
 */
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, String value, int timeoutSeconds);

    void put(String key, String value, int timeout, TimeUnit unit);

    void expireAfter(String key, int timeoutSeconds);
}
