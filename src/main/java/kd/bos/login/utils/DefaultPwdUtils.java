/*
 * The default password an account's new users get, as the administrator last set it in the login cache.
 */
package kd.bos.login.utils;

import kd.bos.login.cache.LoginCacheService;

public class DefaultPwdUtils {
    private static final LoginCacheService CACHE = new LoginCacheService();

    public static String getDefaultPwd(String key) {
        return CACHE.get(key);
    }
}
