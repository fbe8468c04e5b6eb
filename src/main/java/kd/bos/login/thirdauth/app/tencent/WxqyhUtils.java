/*
 * WeCom calls of the sign-in: access token from corp id and secret, the user of a one-time code (web or
 * mini program), user details by user ticket or user id, and the JS-SDK ticket. The API address is the
 * tenant setting or svc_login_config key wxqyh_url. A reply with errcode 60020 (server address not
 * trusted) fails with WxqyErrorMsg_17, other errors with the code each call names.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppHttpUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WxqyhUtils {
    /**
     * Used by the methods that swallow failures and return null, and for the generic failure path
     * of appAuthtication.
     */
    private static Log logger = LogFactory.getLog(WxqyhUtils.class);

    /**
     * The key ThirdAppHttpUtils.getApiUrl resolves to the WeCom API base address; every path below
     * is appended to it.
     */
    private static final String WXQYH_URL = "wxqyh_url";
    private static final String ERRCODE = "errcode";
    private static final String USERID = "userid";

    /**
     * Same call as getAccessTokenWithException, but any failure is logged and turned into null, so
     * callers must check for null.
     */
    public static String getAccess_token(String corpId, String corpSecret, Account currentCenter) {
        try {
            return getAccessTokenWithException(corpId, corpSecret, currentCenter);
        } catch (Exception e) {
            logger.info("wxqyh getAccess_token error", e);
            return null;
        }
    }

    public static String getAccessTokenWithException(String corpId, String corpSecret, Account currentCenter) throws Exception {
        // Corp id and secret are sent as query parameters. get checks errcode and raises
        // WxqyErrorMsg_6 on failure, or WxqyErrorMsg_17 for 60020.
        Map<String, Object> reply = get(currentCenter, "/gettoken?corpid=" + corpId + "&corpsecret=" + corpSecret, "WxqyErrorMsg_6");
        return StringUtils.getStringValue(reply.get("access_token"));
    }

    /**
     * code换取的成员身份应答（含userid与user_ticket）
     */
    public static Map<String, Object> getUserByCodeWithException(String accessToken, String code, Account currentCenter) throws Exception {
        // The whole checked reply is returned, so a caller can read both the user id and the user
        // ticket from one call.
        return get(currentCenter, "/auth/getuserinfo?access_token=" + accessToken + "&code=" + code, "WxqyErrorMsg_10");
    }

    public static String getUserIdWithException(Map<String, Object> userByCode) {
        Object userId = userByCode.get(USERID);
        // Reads "userid" first and falls back to "UserId" only when that key is absent. For
        // example, {"UserId":"u1"} gives "u1".
        return StringUtils.getStringValue(userId != null ? userId : userByCode.get("UserId"));
    }

    public static String getUserTicketWithException(Map<String, Object> userByCode) {
        // No check here; whether a ticket exists depends only on the reply passed in.
        return StringUtils.getStringValue(userByCode.get("user_ticket"));
    }

    public static String getUserIdByMicroWxWithException(String accessToken, String code, Account currentCenter) throws Exception {
        // The mini-program variant sends the code as js_code with grant_type authorization_code.
        // It fails with the same WxqyErrorMsg_10 as the web code exchange.
        Map<String, Object> reply = get(currentCenter, "/miniprogram/jscode2session?access_token=" + accessToken + "&js_code="
                + code + "&grant_type=authorization_code", "WxqyErrorMsg_10");
        return StringUtils.getStringValue(reply.get(USERID));
    }

    /**
     * 用户敏感信息（手机号、邮箱），应答原样返回，由调用方判断errcode
     */
    public static HashMap<String, Object> getUserInfoByTicketWithException(String accessToken, String userTicket) throws Exception {
        // The base address is resolved without an account. The ticket travels in a JSON body with
        // an empty header map.
        String url = ThirdAppHttpUtils.getApiUrl(null, WXQYH_URL) + "/auth/getuserdetail?access_token=" + accessToken;
        return ThirdAppHttpUtils.postJson(url, new HashMap<>(), Collections.singletonMap("user_ticket", userTicket));
    }

    public static HashMap<String, Object> getUserInfoWithException(String accessToken, String userId, Account currentCenter) throws Exception {
        // Unlike the calls that go through get, this reply is returned as received.
        // appAuthtication then reads mobile and email straight from it.
        return ThirdAppHttpUtils.getJson(ThirdAppHttpUtils.getApiUrl(currentCenter, WXQYH_URL) + "/user/get?access_token=" + accessToken + "&userid=" + userId);
    }

    /**
     * JS-SDK的jsapi_ticket，失败时为null
     */
    public static String getWeixinTicket(String accessToken, Account currentCenter) {
        try {
            // The ticket is read only after get has accepted errcode; a failure is logged under
            // WxqyErrorMsg_20 and gives null.
            return StringUtils.getStringValue(get(currentCenter, "/get_jsapi_ticket?access_token=" + accessToken, "WxqyErrorMsg_20").get("ticket"));
        } catch (Exception e) {
            logger.info("wxqyh getWeixinTicket error", e);
            return null;
        }
    }

    /**
     * 第一个启用的企业微信配置的corpid与corpsecret，没有时为null
     */
    public static CorpObj getCorpSecret(Account currentCenter) {
        // The fourth argument orders the enabled configs by id, so when more than one is enabled
        // the choice is stable: the lowest id wins.
        DynamicObjectCollection configs = QueryServiceHelper.query("bos_wxqy_config", "corpid, corpsecret",
                new QFilter[]{new QFilter("enable", "=", true)}, "id");
        if (configs.isEmpty()) {
            return null;
        }
        DynamicObject config = configs.get(0);
        String corpSecret = config.getString("corpsecret");
        // The secret is decoded only when Encrypters reports it as encrypted; a plain value passes
        // through unchanged.
        return new CorpObj(config.getString("corpid"), Encrypters.isEncrypted(corpSecret) ? Encrypters.decode(corpSecret) : corpSecret);
    }

    /**
     * 从轻应用入口进入企业微信：用启用的企业微信配置把code换成成员，成员的手机号（没有时邮箱）作为用户标识
     */
    public static AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter, String code, String corpId) {
        AppAuthResult result = new AppAuthResult();
        result.setSucceed(false);
        CorpObj corp = getCorpSecret(currentCenter);
        // An empty corpId skips the match. A given one must equal the config's, e.g. corpId "ww1"
        // against a config holding "ww2" fails. This check runs outside the try, so the
        // KDException reaches the caller directly.
        if (corp == null || (StringUtils.isNotEmpty(corpId) && !corpId.equals(corp.getCorpId()))) {
            throw new KDException(new ErrorCode("WxqyErrorMsg_21", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_21")));
        }
        try {
            String accessToken = getAccessTokenWithException(corp.getCorpId(), corp.getCorpSecret(), currentCenter);
            // The steps must run in this order: the token is needed for the code exchange, and the
            // resulting user id is needed for the detail lookup.
            String userId = getUserIdWithException(getUserByCodeWithException(accessToken, code, currentCenter));
            HashMap<String, Object> user = getUserInfoWithException(accessToken, userId, currentCenter);
            String mobile = StringUtils.getStringValue(user.get("mobile"));
            String email = StringUtils.getStringValue(user.get("email"));
            if (!result.setMobileOrEmail(mobile, email)) {
                // Raised when neither a mobile nor an email could be used. The catch below
                // rethrows it like any other KDException.
                throw new KDException(new ErrorCode("WxqyErrorMsg_9", WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_9")));
            }
            result.setSucceed(true);
        } catch (KDException e) {
            // KDExceptions from get or from the check above keep their error code for the caller.
            // Only other failures become an unsuccessful result with a message.
            throw e;
        } catch (Exception e) {
            logger.info("wxqyh appAuthtication error", e);
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }

    private static Map<String, Object> get(Account currentCenter, String path, String errorCode) throws Exception {
        HashMap<String, Object> reply = ThirdAppHttpUtils.getJson(ThirdAppHttpUtils.getApiUrl(currentCenter, WXQYH_URL) + path);
        // A null reply becomes "" and fails the check. A missing errcode becomes "null" and also
        // fails, since only text equal to "0" passes.
        String errcode = reply == null ? "" : String.valueOf(reply.get(ERRCODE));
        if (!"0".equals(errcode)) {
            // For example, errcode 123 on the token call gives WxqyErrorMsg_6 with detail "123
            // <errmsg>", while errcode 60020 on any call gives WxqyErrorMsg_17.
            String code = "60020".equals(errcode) ? "WxqyErrorMsg_17" : errorCode;
            throw new KDException(new ErrorCode(code, WxqyErrorMsg.getCodeMsg(code)), reply == null ? "no reply" : errcode + " " + reply.get("errmsg"));
        }
        return reply;
    }
}
