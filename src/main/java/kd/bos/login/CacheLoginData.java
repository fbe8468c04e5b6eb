/*
 * Login data shared across requests and nodes: values kept in the distributed cache under a type and
 * a key, each with its own lifetime. Maps are stored as JSON.
 */
package kd.bos.login;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * Holds static helpers only, so it is never instantiated. Every value is stored as a string under
 * the key type + "_" + key in the "login_data" distributed cache.
 */
public class CacheLoginData {
    /**
     * 默认缓存时间（秒）
     */
    private static final int DEFAULT_TIMEOUT = 1800;

    /**
     * The cache lookup runs once, when the class is loaded, and all callers share the resulting
     * handle.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("login_data", new DistributeCacheHAPolicy(true, true));

    private CacheLoginData() {
    }

    private static String getCacheKey(String type, String key) {
        // For example, type "cas_ticket" with key "abc" becomes "cas_ticket_abc". The whole-type
        // helpers pass an empty key, which gives "cas_ticket_".
        return type + "_" + key;
    }

    public static String getAttribute(String type, String key) {
        Object value = CACHE.get(getCacheKey(type, key));
        // Whatever the cache returns is turned into text with toString. An absent entry gives
        // null.
        return value == null ? null : value.toString();
    }

    public static void setAttribute(String type, String key, String value) {
        setAttribute(type, key, value, DEFAULT_TIMEOUT);
    }

    /**
     * The timeout is in seconds. The default overload uses 1800, which is 30 minutes.
     */
    public static void setAttribute(String type, String key, String value, int timeout) {
        CACHE.put(getCacheKey(type, key), value, timeout);
    }

    public static void remove(String type, String key) {
        // The entry is ended by setting its remaining lifetime to zero seconds rather than by a
        // separate delete call.
        CACHE.expireAfter(getCacheKey(type, key), 0);
    }

    public static Map<String, String> getAttributes(String type, String key) {
        String value = getAttribute(type, key);
        // The stored JSON text is parsed back into a Map<String, String>. A missing entry gives
        // null, not an empty map.
        return value == null ? null : JSON.parseObject(value, new TypeReference<Map<String, String>>() {
        });
    }

    public static void setAttributes(String type, String key, Map<String, String> values, int timeout) {
        setAttribute(type, key, JSON.toJSONString(values), timeout);
    }

    /**
     * 以类型为键整体缓存的数据，没有时为null
     */
    public static Map<String, String> getCache(String type) {
        // Reads back what setAttributes(type, values) stored, because both use the empty key.
        return getAttributes(type, "");
    }

    public static void setAttributes(String type, Map<String, String> values) {
        setAttributes(type, "", values, DEFAULT_TIMEOUT);
    }

    /**
     * 账套的云之家Eid与密钥文件的缓存类型
     */
    public static String getType4YzjEKey(String accountId) {
        // For example, account "A1" gives type "yzj_eid_key_A1". Stored with the empty key, its
        // full cache key is "yzj_eid_key_A1_".
        return "yzj_eid_key_" + accountId;
    }

    /**
     * CAS票据到会话ID映射的缓存类型
     */
    public static String getCASCachePreFix() {
        return "cas_ticket";
    }

    /**
     * 云之家扫码登录时，二维码令牌对应的缓存类型
     */
    public static String getType4YzjQR(String token) {
        return "yzj_qr_" + token;
    }
}
