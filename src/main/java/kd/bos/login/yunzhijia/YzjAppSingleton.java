/*
 * The Yunzhijia apps registered with the platform besides the configured one: an app id's secret is the
 * system property YZJAppSecret.<appId>.
 */
package kd.bos.login.yunzhijia;

import kd.bos.login.utils.StringUtils;

public final class YzjAppSingleton {
    private static final YzjAppSingleton INSTANCE = new YzjAppSingleton();
    private static final String APP_SECRET = "YZJAppSecret.";

    private YzjAppSingleton() {
    }

    public static YzjAppSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * 已登记的应用；未登记时为null
     */
    public AppInfo getAppInfo(String appId) {
        String secret = System.getProperty(APP_SECRET + appId);
        return StringUtils.isBlank(secret) ? null : new AppInfo(secret.trim());
    }
}
