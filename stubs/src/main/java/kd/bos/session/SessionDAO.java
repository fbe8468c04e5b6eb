/*
 * Stand-in for the platform's session store: a session's attributes kept in the cache for its timeout.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class SessionDAO {
    /** Attribute holding a session's own lifetime in seconds, where it differs from the tenant's. */
    private static final String TIMEOUT = "sessionTimeout";
    private static final int DEFAULT_TIMEOUT = 7200;
    private static final DistributeSessionlessCache STORE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("session", new DistributeCacheHAPolicy(true, true));

    private final String sessionId;

    SessionDAO(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The tenant setting "session.timeout" in seconds, 7200 when unset.
     */
    public static int getSessionTimeout(String tenantId) {
        String timeout = SystemPropertyUtils.getProptyByTenant("session.timeout", tenantId);
        return timeout == null ? DEFAULT_TIMEOUT : Integer.parseInt(timeout);
    }

    public String getAttribute(String key) {
        return load().get(key);
    }

    public Map<String, String> getAttributesAsMap(String... keys) {
        Map<String, String> all = load();
        if (keys == null || keys.length == 0) {
            return all;
        }
        Map<String, String> result = new HashMap<>(keys.length);
        for (String key : keys) {
            if (all.containsKey(key)) {
                result.put(key, all.get(key));
            }
        }
        return result;
    }

    public void setAttribute(String key, String value) {
        Map<String, String> all = load();
        all.put(key, value);
        save(all);
    }

    boolean exists() {
        return sessionId != null && STORE.get(sessionId) != null;
    }

    void remove() {
        STORE.expireAfter(sessionId, 0);
    }

    void save(Map<String, String> attributes) {
        String timeout = attributes.get(TIMEOUT);
        int seconds = timeout == null ? getSessionTimeout(attributes.get("tenantId")) : Integer.parseInt(timeout);
        STORE.put(sessionId, JSON.toJSONString(attributes), seconds);
    }

    Map<String, String> load() {
        Object json = sessionId == null ? null : STORE.get(sessionId);
        if (json == null) {
            return new LinkedHashMap<>();
        }
        return JSON.parseObject(json.toString(), new TypeReference<LinkedHashMap<String, String>>() {
        });
    }
}
