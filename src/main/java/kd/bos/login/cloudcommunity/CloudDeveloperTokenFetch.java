/*
 * Exchanges an authorization code for an access token. It posts grant type, code, redirect URI and
 * client credentials as a form to a configured token URL, then reads data.access_token from the
 * JSON reply. The token URL comes from a classpath properties file, and the client id and secret
 * come from the default parameter service. Builder reloads all three on every call. A reply
 * without the expected nodes raises a runtime exception.
 */
package kd.bos.login.cloudcommunity;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.handler.impl.auth.CloudDeveloperAuthHandler;
import kd.bos.login.user.DefaultParameterService;

/**
 * 开发者中心登录-令牌获取
 */
class CloudDeveloperTokenFetch {

    private static Log logger = LogFactory.getLog(CloudDeveloperAuthHandler.class);

    private static final String DEFAULT_CONFIG_FILE = "cloud_developer.properties";

    public static String getAccessToken(String code, HttpServletRequest request) throws Exception {
        // 1、加载配置文件
        Builder builder = new Builder();

        // 2、获取token
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        // The redirect URI is the current request's full URL plus its query string, so it carries
        // the incoming parameters; for example, /login?developerCode=a&code=b is sent back as is.
        params.put("redirect_uri", request.getRequestURL().toString() + '?' + request.getQueryString());
        params.put("client_id", builder.clientId);
        params.put("client_secret", builder.clientSecret);

        String tokenUrl = builder.tokenUrl;

        // 日志中隐藏客户端密钥
        Map<String, String> logParams = new HashMap<>(params);
        logParams.put("client_secret", "******");
        logger.info(String.format("CloudDeveloperTokenFetch-Message: getAccessToken params is %s", logParams.toString()));
        String responseBody = CloudDeveloperHttpService.sendPostRequest(tokenUrl, params);
        // Only the length of the reply is logged, so the token itself never reaches the log.
        logger.info(String.format("CloudDeveloperTokenFetch-Message: getAccessToken responseBody length is %s",
                responseBody == null ? 0 : responseBody.length()));

        // 3、解析json格式字符串
        return parseAccessToken(responseBody);
    }

    private static String parseAccessToken(String jsonString) {
        JSONObject jsonObject = JSONObject.parseObject(jsonString);

        // For example, {"data":{"access_token":"t"}} yields "t", while a reply lacking data or
        // access_token throws instead of returning null.
        if (!jsonObject.containsKey("data")) {
            throw new RuntimeException("Data node is missing");
        }

        JSONObject dataObject = jsonObject.getJSONObject("data");
        if (!dataObject.containsKey("access_token")) {
            throw new RuntimeException("Access token is missing");
        }

        // If access_token is present but null, null is returned, and doLogin treats that as a
        // blank token and fails.
        return dataObject.getString("access_token");
    }

    private static class Builder {
        private String configFile = DEFAULT_CONFIG_FILE;

        private String tokenUrl;
        private String clientId;
        private String clientSecret;

        public Builder() {
            loadProperties();
        }

        private void loadProperties() {

            Properties props = new Properties();

            // Try-with-resources closes the stream, and an IOException is wrapped so callers see
            // only a RuntimeException.
            try (InputStream in = CloudDeveloperTokenFetch.class.getClassLoader().getResourceAsStream(configFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new RuntimeException("Failed to load config file: " + configFile, e);
            }

            // Only the token URL comes from the properties file; the credentials are read by key
            // from the parameter service, and none of them is checked here.
            this.tokenUrl = props.getProperty("token_url");
            this.clientId = DefaultParameterService.getDefaultValueByKey("cloud_developer_client_id");
            this.clientSecret = DefaultParameterService.getDefaultValueByKey("cloud_developer_client_str");
        }
    }
}
