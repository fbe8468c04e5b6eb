/*
 * DingTalk calls of the sign-in: app secret and switch from bos_dd_config, access token from app key and
 * secret, user id from the one-time code, user details from the user id. The API address is the tenant
 * setting or svc_login_config key dd_url. Each plain variant wraps its WithException counterpart and
 * answers null on failure.
 */
package kd.bos.login.thirdauth.app.dingding;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.ThirdAppHttpUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DDUtils {
    private static Log logger = LogFactory.getLog(DDUtils.class);

    /**
     * Property key of the DingTalk API base address, resolved per tenant by
     * ThirdAppHttpUtils.getApiUrl.
     */
    private static final String DD_URL = "dd_url";
    private static final String ERRCODE = "errcode";
    private static final String ERRMSG = "errmsg";

    /**
     * 租户配置的钉钉登录方式：email 或 mobile（默认）
     */
    public static String getLoginType(Account currentCenter, String tenantId) {
        String loginType = SystemPropertyUtils.getProptyByTenant("dd_login_type", tenantId);
        // A missing or blank setting gives mobile, and a set value is trimmed; for example, "
        // email " becomes email.
        return StringUtils.isBlank(loginType) ? "mobile" : loginType.trim();
    }

    public static boolean isDDEnable(String appkey) {
        DynamicObjectCollection configs = getConfig(appkey);
        // Only the first matching config row counts, and no row at all means disabled.
        return !configs.isEmpty() && configs.get(0).getBoolean("enable");
    }

    public static String getAppSecret(String appkey, Account currentCenter) {
        DynamicObjectCollection configs = getConfig(appkey);
        if (configs.isEmpty()) {
            return null;
        }
        String appsecret = configs.get(0).getString("appsecret");
        // Secrets may be stored encrypted or in plain text; only encrypted ones are decoded, so
        // both forms work.
        return Encrypters.isEncrypted(appsecret) ? Encrypters.decode(appsecret) : appsecret;
    }

    private static DynamicObjectCollection getConfig(String appkey) {
        // Returns every row with this appkey, and callers read only the first.
        return QueryServiceHelper.query("bos_dd_config", "appsecret, enable", new QFilter[]{new QFilter("appkey", "=", appkey)});
    }

    public static String getAccess_token(String appkey, String appsecret, Account currentCenter) {
        try {
            // Any failure, including a non-zero errcode, is logged at info level and becomes null,
            // so callers cannot tell a transport error from a refused key.
            return getAccessTokenWithException(appkey, appsecret, currentCenter);
        } catch (Exception e) {
            logger.info("dd getAccess_token error", e);
            return null;
        }
    }

    public static String getAccessTokenWithException(String appkey, String appsecret, Account currentCenter) throws Exception {
        // The key and secret go into the query string as given, with no URL encoding.
        String url = ThirdAppHttpUtils.getApiUrl(currentCenter, DD_URL) + "/gettoken?appkey=" + appkey + "&appsecret=" + appsecret;
        HashMap<String, Object> reply = ThirdAppHttpUtils.getJson(url);
        // Throws a KDException under DDErrorMsg_10 unless errcode is 0; for example, errcode 1
        // with errmsg x gives the detail "1 x".
        checkReply(reply, "DDErrorMsg_10");
        return StringUtils.getStringValue(reply.get("access_token"));
    }

    public static String getUserId(String accessToken, String code, Account currentCenter) {
        try {
            // Same pattern as getAccess_token: errors are logged, and the answer is null.
            return getUserIdWithEcception(accessToken, code, currentCenter);
        } catch (Exception e) {
            logger.info("dd getUserId error", e);
            return null;
        }
    }

    public static String getUserIdWithEcception(String accessToken, String code, Account currentCenter) throws Exception {
        // Uses the token from getAccessTokenWithException and passes the code as given; a failure
        // is raised under DDErrorMsg_5.
        String url = ThirdAppHttpUtils.getApiUrl(currentCenter, DD_URL) + "/user/getuserinfo?access_token=" + accessToken + "&code=" + code;
        HashMap<String, Object> reply = ThirdAppHttpUtils.getJson(url);
        checkReply(reply, "DDErrorMsg_5");
        return StringUtils.getStringValue(reply.get("userid"));
    }

    public static HashMap<String, Object> getUserInfo(String accessToken, String userId, Account currentCenter) {
        // Only transport or parse failures end up as null here, because the WithException variant
        // does not check errcode.
        try {
            return getUserInfoWithException(accessToken, userId, currentCenter);
        } catch (Exception e) {
            logger.info("dd getUserInfo error", e);
            return null;
        }
    }

    /**
     * 用户详情的原始应答（含errcode、errmsg），由调用方判断errcode
     */
    public static HashMap<String, Object> getUserInfoWithException(String accessToken, String userId, Account currentCenter) throws Exception {
        String url = ThirdAppHttpUtils.getApiUrl(currentCenter, DD_URL) + "/user/get?access_token=" + accessToken + "&userid=" + userId;
        return ThirdAppHttpUtils.getJson(url);
    }

    private static void checkReply(HashMap<String, Object> reply, String errorCode) {
        // errcode is compared as text, so both the Integer 0 and the string "0" pass; a missing
        // errcode becomes the text null and fails.
        if (reply == null || !"0".equals(String.valueOf(reply.get(ERRCODE)))) {
            // The detail is errcode and errmsg joined by a space, or "no reply" when the body
            // parsed to null.
            String errmsg = reply == null ? "no reply" : reply.get(ERRCODE) + " " + reply.get(ERRMSG);
            // DDErrorMsg supplies the message template for the given code, and the detail fills
            // its %s.
            throw new KDException(new ErrorCode(errorCode, DDErrorMsg.getCodeMsg(errorCode)), errmsg);
        }
    }
}
