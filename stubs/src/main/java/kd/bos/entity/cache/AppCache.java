/*
 * Stand-in for the platform's application caches: each name is the cache region "appcache.<name>" of
 * CacheFactory.
 */
package kd.bos.entity.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class AppCache {

    public static IAppCache get(String name) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("appcache." + name, new DistributeCacheHAPolicy(true, true));
        return cache::put;
    }
}
