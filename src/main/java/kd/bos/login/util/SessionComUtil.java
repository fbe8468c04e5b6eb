/*
 * Display names of client kinds (CLIENT_TYPE) and third-party apps (THIRD_APP_TYPE), by upper-case
 * code and then by language.
 */
package kd.bos.login.util;

import java.util.HashMap;
import java.util.Map;

public class SessionComUtil {
    /**
     * Each row is code, Chinese name, English name; getClients relies on this column order.
     */
    private static final String[][] CLIENT_TYPES = {
            {"WEB", "网页端", "Web"}, {"MOBILE", "移动端", "Mobile"}, {"API", "接口", "API"},
            {"CLOUD_DEVELOPER", "开发者社区", "Developer community"}};
    private static final String[][] THIRD_APP_TYPES = {
            {"DD", "钉钉", "DingTalk"}, {"WXQYH", "企业微信", "WeCom"}, {"WXQYHXCX", "企业微信小程序", "WeCom mini program"},
            {"WXGZH", "微信公众号", "WeChat official account"}, {"FEISHU", "飞书", "Feishu"}, {"WELINK", "WeLink", "WeLink"},
            {"YZJAPI", "云之家", "Yunzhijia"}};

    public static Map<String, Map<String, String>> getClients(String type) {
        // Builds a fresh map on each call, keyed by code; for example, WEB maps to its Chinese
        // name under zh_CN and zh_TW and to "Web" under en_US.
        Map<String, Map<String, String>> clients = new HashMap<>(16);
        // Only the exact text THIRD_APP_TYPE selects the app table; any other value, null
        // included, gives the client kinds.
        for (String[] client : "THIRD_APP_TYPE".equals(type) ? THIRD_APP_TYPES : CLIENT_TYPES) {
            Map<String, String> names = new HashMap<>(4);
            names.put("zh_CN", client[1]);
            // Traditional Chinese reuses the simplified name, so the zh_CN and zh_TW texts always
            // match.
            names.put("zh_TW", client[1]);
            names.put("en_US", client[2]);
            clients.put(client[0], names);
        }
        return clients;
    }
}
