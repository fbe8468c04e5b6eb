/*
 * Helpers for the Feishu open API used by login: resolving the API host per tenant, fetching and
 * caching the app access token, exchanging an authorization code for user identity, fetching a
 * jsapi ticket and normalising mobile numbers. The token must be obtained first, because the
 * user-info and ticket calls take it as input. Tokens are cached in CacheLoginData under the
 * feishu group, keyed by app id plus account id. Each non-WithException variant wraps its
 * counterpart, logging the failure and returning null instead of throwing.
 */
package kd.bos.login.thirdauth.app.feishu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginPropertiesUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;

public class FeiShuUtils {
    private static final String FEISHU_APP_SECRET = "feishu_app_secret";
    private static final String FEISHU_APP_ID = "feishu_app_id";
    private static Log logger = LogFactory.getLog(FeiShuUtils.class);
    public static final String FEISHU_URL_KEY = "feishu_api_url";

    public static final String FEISHU_CACHE_KEY = "feishu";

    /**
     * Strips a leading "+86", so "+86123" becomes "123"; other numbers pass through unchanged, and
     * null or empty input gives an empty string.
     */
    public static String getMobile(String mobileNumber) {
        if (StringUtils.isEmpty(mobileNumber)) {
            return "";
        }
        if (mobileNumber.startsWith("+86")) {
            return mobileNumber.substring(3);
        } else {
            return mobileNumber;
        }
    }

    /**
     * 获取AppAccessToken
     *
     * @return java.lang.String
     */
    public static String getAppAccessToken(Map<String, Object> parameters, Account currentCenter) {
        // Callers must treat null as failure; the exception, including a missing app id or secret,
        // is only logged.
        try {
            return getAppAccessTokenWithException(parameters, currentCenter);
        } catch (Exception e) {
           logger.info("getAppAccessToken error",e);
        }
        return null;
    }


    /**
     * 获取飞书企业自建应用的 app_access_token，获取后按应用和账套缓存
     *
     * @return java.lang.String
     */
    public static String getAppAccessTokenWithException(Map<String, Object> parameters, Account currentCenter) throws Exception{
        String appAccessToken = "";
        // 飞书 api 请求地址
        StringBuilder url = new StringBuilder(StringUtils.getTrimedBlank(parameters.get(
                FEISHU_URL_KEY).toString()));
        url.append("/open-apis/auth/v3/app_access_token/internal/");
        //飞书企业自建应用的app_id
        String appId = "";
        //飞书企业自建应用的app_secret
        String appSecret = "";
        if (null != parameters.get(FEISHU_APP_ID)) {
            appId = parameters.get(FEISHU_APP_ID).toString().trim();
        }
        if (null != parameters.get(FEISHU_APP_SECRET)) {
            appSecret = parameters.get(FEISHU_APP_SECRET).toString().trim();
        }
        Object flyBookAppId = parameters.get("flyBookAppId");
        //如果系统中有配置flybook id,则使用flybook的app id，所以需要找到flybook secret
        if(null != flyBookAppId) {
            String flyBookAppSecret = getAppSecret(currentCenter, flyBookAppId.toString());
            if(StringUtils.isNotEmpty(flyBookAppSecret)) {
                appId = flyBookAppId.toString().trim();
                appSecret = flyBookAppSecret.trim();
            }
        }
        // app id 校验
        if(StringUtils.isEmpty(appId)){
            throw new KDException(new ErrorCode("FeiShuErrorMsg_3", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_3")));
        }
        // secret 校验
        if(StringUtils.isEmpty(appSecret)){
            throw new KDException(new ErrorCode("FeiShuErrorMsg_5", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_5")));
        }
        // The key is plain concatenation, e.g. app id "cli_a" with account "100" gives "cli_a100",
        // so all callers for the same app and account share one token.
        String key = appId + currentCenter.getAccountId();
        // A cached token is returned without any request; the token endpoint is called only on a
        // cache miss.
        appAccessToken = CacheLoginData.getAttribute(FeiShuUtils.FEISHU_CACHE_KEY, key);
        if(StringUtils.isNotEmpty(appAccessToken)){
            return appAccessToken;
        }
        //设置请求头
        Map<String, String> header = new HashMap<>(8);
        //设置请求参数体
        Map<String, Object> map = new HashMap<>(16);
        try {
            map.put("app_id", appId);
            map.put("app_secret", appSecret);
            //获取反馈数据
            String data = HttpClientUtils.post(url.toString(), header, map);
            map = (Map<String, Object>) JSON.parseObject(data, HashMap.class);
            if(!"0".equals(map.get("code").toString())) {
                throw new KDException(new ErrorCode("FeiShuErrorMsg_9", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_9")),map.get("msg").toString());
            }
            appAccessToken = map.get("app_access_token").toString();
            // expire is read as an int; an expire of 7200 stores the token for 6000, so the cache
            // drops it before the token runs out.
            int timeOut = (int) map.get("expire");
            // 缓存时间比有效期提前1200秒
            timeOut = timeOut - 1200;
            CacheLoginData.setAttribute(FeiShuUtils.FEISHU_CACHE_KEY, key, appAccessToken, timeOut);
            return appAccessToken;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(new ErrorCode("FeiShuErrorMsg_9", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_9")), e.getMessage());
        }
    }



    /**
     * 获取用户身份信息
     *
     * 通过 app_access_token 和授权 code 换取用户 user_access_token
     *
     * @param parameters
     * @param appAccessToken
     * @param code
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> getAuthUserInfo(Map<String, Object> parameters, String appAccessToken,
                                                      String code) {
        try {
            return getAuthUserInfoWithException(parameters, appAccessToken, code);
        } catch (Exception e) {
            logger.info("getAuthUserInfo error", e);
        }
        return null;
    }

    /**
     * 获取用户身份信息
     *
     * 通过 app_access_token 和授权 code 换取用户 user_access_token
     *
     * @param parameters
     * @param appAccessToken
     * @param code
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> getAuthUserInfoWithException(Map<String, Object> parameters, String appAccessToken,
                                                      String code) throws Exception{
        Map<String, Object> result = new HashMap<>(16);
        StringBuilder url = new StringBuilder(StringUtils.getTrimedBlank(parameters.get(
                FEISHU_URL_KEY).toString()));
        url.append("/open-apis/authen/v1/access_token");
        //设置请求头
        Map<String, String> header = new HashMap<>(8);
        //设置请求参数体
        Map<String, Object> params = new HashMap<>(16);
        try {
            header.put("Content-Type","application/json;charset=utf-8");
            params.put("app_access_token", appAccessToken);
            params.put("grant_type", "authorization_code");
            params.put("code",code);
            //获取反馈数据
            String data = HttpClientUtils.postjson(url.toString(), header,JSONUtils.toString(params));
            result = (Map<String, Object>) JSON.parseObject(data, HashMap.class);
            if(!"0".equals(result.get("code").toString())) {
                logger.error(result.toString());
                throw new KDException(new ErrorCode("FeiShuErrorMsg_10", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_10")),result.toString());
            }
            // The whole response map is returned, including code and msg, so callers pick the user
            // fields out of it themselves.
            return result;
        } catch (Exception e) {
            // A non-zero code is logged, thrown, caught here and rethrown as FeiShuErrorMsg_10
            // with the inner exception's message.
            logger.error(e);
            throw new KDException(new ErrorCode("FeiShuErrorMsg_10", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_10")), e.getMessage());
        }
    }

    /**
     * Looks up the secret of an enabled bos_fly_book_config row whose appid matches, taking the
     * first row if several match; an encrypted stored value is decoded, and null means no enabled
     * row exists.
     */
    private static String getAppSecret(Account currentCenter, String flyBookAppId) {
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter appidFilter = new QFilter("appid", "=", flyBookAppId);
        DynamicObjectCollection load = QueryServiceHelper.query("bos_fly_book_config", "app_secret", new QFilter[]{enableFilter, appidFilter});
        if(load != null && load.size() > 0) {
            DynamicObject dy = load.get(0);
            String appSecret  = dy.getString("app_secret");
            if(Encrypters.isEncrypted(appSecret)) {
                appSecret = Encrypters.decode(appSecret);
            }
            return appSecret;
        }
        return null;
    }

    /**
     * The tenant property feishu_host wins; the login property applies only when it is null, so an
     * empty tenant value is still used as the host.
     */
    public static String getFlyUrl(Account currentCenter) {
        String host = SystemPropertyUtils.getProptyByTenant("feishu_host", currentCenter.getTenantId());
        return host == null ? LoginPropertiesUtils.get("feishu_host") : host;
    }

    /**
     * 获取飞书的ticket
     *
     * @return java.lang.String
     */
    public static String getJsapiTicket(Account currentCenter, String accessToken) {
        String jsapiTicket = "";
        // 飞书 api 请求地址
        StringBuilder url = new StringBuilder(StringUtils.getTrimedBlank(getFlyUrl(currentCenter).toString()));
        url.append("/open-apis/jssdk/ticket/get");
        //设置请求头
        Map<String, String> header = new HashMap<>(8);
        //设置请求参数体
        Map<String, Object> params = new HashMap<>(16);
        try {
            // The ticket call authenticates with the app access token as a Bearer header and posts
            // an empty JSON object.
            header.put("Authorization", "Bearer " + accessToken);
            //获取反馈数据
            String data = HttpClientUtils.postjson(url.toString(), header, JSONUtils.toString(params));
            Map<String, Object> result = (Map<String, Object>) JSON.parseObject(data, HashMap.class);
            // A non-zero code is logged and an empty string is returned instead of throwing, so
            // callers must check for blank.
            if (!"0".equals(String.valueOf(result.get("code")))) {
                logger.error(result.toString());
                return jsapiTicket;
            }
            JSONObject json =  JSONObject.parseObject(String.valueOf(result.get("data")));
            jsapiTicket = String.valueOf(json.get("ticket"));
        } catch (Exception e) {
            // Network or parse errors are likewise only logged, leaving the ticket empty.
            logger.error(e);
        }
        return jsapiTicket;
    }
}
