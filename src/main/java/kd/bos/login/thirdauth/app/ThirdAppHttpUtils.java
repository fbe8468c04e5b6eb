/*
 * HTTP calls of the third-party app authenticators: where each app's API lives and its JSON replies.
 */
package kd.bos.login.thirdauth.app;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginPropertiesUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;

public class ThirdAppHttpUtils {

    /**
     * 第三方接口地址：租户参数优先，其次svc_login_config.properties，去掉末尾的"/"
     */
    public static String getApiUrl(Account account, String key) {
        // A null account is looked up with a null tenant id; a blank tenant value falls back to
        // the login properties file.
        String url = SystemPropertyUtils.getProptyByTenant(key, account == null ? null : account.getTenantId());
        if (StringUtils.isBlank(url)) {
            url = LoginPropertiesUtils.get(key);
        }
        // The value is trimmed before getPathString; a key missing from both sources gives null.
        return url == null ? null : LoginUtils.getPathString(url.trim());
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getJson(String url) throws IOException {
        return getJson(url, null);
    }

    /**
     * The reply body is parsed into a plain HashMap, so nested objects stay fastjson JSONObject
     * values; headers may be null and are passed straight to HttpClientUtils.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getJson(String url, Map<String, String> headers) throws IOException {
        return JSON.parseObject(HttpClientUtils.get(url, headers, null), HashMap.class);
    }

    /**
     * The body is serialised with JSONUtils, posted as JSON, and the reply is parsed the same way
     * as in getJson.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> postJson(String url, Map<String, String> headers, Object body) throws IOException {
        return JSON.parseObject(HttpClientUtils.postjson(url, headers, JSONUtils.toString(body)), HashMap.class);
    }
}
