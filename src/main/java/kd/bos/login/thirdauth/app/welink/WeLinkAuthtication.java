/*
 * WeLink sign-in (imtype 4): for apptype welink, the app named by client_id gets an access token with its
 * bos_welink_config secret, the one-time code gives the WeLink user id, and the user's mobile (without
 * +86), else the email, becomes the user flag. The API address is the tenant setting or svc_login_config
 * key welink_url. Failures go to the third-app log and come back as an unsuccessful result.
 */
package kd.bos.login.thirdauth.app.welink;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.ThirdAppHttpUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.log.ThirdAppLogUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WeLinkAuthtication extends ThirdAppAuthtication {
    /**
     * Written to only for failures that are not a KDException; those skip the third-app log.
     */
    private static Log logger = LogFactory.getLog(WeLinkAuthtication.class);
    private static final String BOS_LOGIN = "bos-login";
    /**
     * WeLink's success code. check compares it as text, so both a numeric and a string code 200
     * pass.
     */
    private static final String OK = "200";
    /**
     * The header carrying the access token on the two calls made after the ticket request.
     */
    private static final String AUTH_HEADER = "x-wlk-Authorization";

    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        // The check is case-insensitive and called on the literal, so a missing apptype gives
        // false.
        return "welink".equalsIgnoreCase(request.getParameter("apptype"));
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        AppAuthResult result = new AppAuthResult();
        result.setSucceed(false);
        String code = request.getParameter("code");
        // An empty code returns before the config lookup, any remote call or the log.
        if (StringUtils.isEmpty(code)) {
            result.setErrorMessage("code is null");
            return result;
        }
        String clientId = request.getParameter("client_id");
        try {
            String url = ThirdAppHttpUtils.getApiUrl(currentCenter, "welink_url");
            Map<String, Object> body = new HashMap<>(4);
            body.put("client_id", clientId);
            // The config lookup runs before any HTTP call. If client_id has no enabled config, its
            // KDException is logged and returned like a failed call.
            body.put("client_secret", getClientSecret(clientId));
            // Each reply passes through check, so a failing step stops the chain with that step's
            // code and message.
            Map<String, Object> ticket = check(ThirdAppHttpUtils.postJson(url + "/api/auth/v2/tickets", null, body));
            // The token goes into the header as received, with no prefix added.
            Map<String, String> header = Collections.singletonMap(AUTH_HEADER, StringUtils.getStringValue(ticket.get("access_token")));
            // The one-time code is appended to the query unchanged.
            Map<String, Object> userId = check(ThirdAppHttpUtils.getJson(url + "/api/auth/v2/userid?code=" + code, header));
            Map<String, Object> user = check(ThirdAppHttpUtils.postJson(url + "/api/contact/v2/user/detail", header,
                    Collections.singletonMap("userId", userId.get("userId"))));
            // Removes a leading +86 with an optional hyphen. For example, "+86-100" and "+86100"
            // both become "100", while other country prefixes are kept.
            String mobile = StringUtils.getStringValue(user.get("mobileNumber")).replaceFirst("^\\+86-?", "");
            String email = StringUtils.getStringValue(user.get("userEmail"));
            if (!result.setMobileOrEmail(mobile, email)) {
                // Thrown inside the try so the catch below logs it to the third-app log.
                throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("WeLink登录：用户的手机号和邮箱都为空。", "WeLinkAuthtication_1", BOS_LOGIN));
            }
            result.setSucceed(true);
            result.setAppType(request.getParameter("apptype"));
        } catch (KDException kde) {
            // The error code is passed as "", since these KDExceptions carry the generic
            // Constants.KD_WEB_EXCEPTION rather than a code from an error table.
            ThirdAppLogUtils.addLog(kde, request, 4L, clientId, "");
            result.setErrorMessage(kde.getMessage());
        } catch (Exception e) {
            logger.info("appAuthtication error", e);
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }

    private String getClientSecret(String clientId) {
        DynamicObjectCollection configs = QueryServiceHelper.query("bos_welink_config", "client_secret",
                new QFilter[]{new QFilter("client_id", "=", clientId), new QFilter("enable", "=", true)});
        if (configs.isEmpty()) {
            throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("WeLink登录：未找到启用的WeLink应用配置。", "WeLinkAuthtication_0", BOS_LOGIN));
        }
        // If several enabled rows share a client_id, the first returned is used.
        String secret = configs.get(0).getString("client_secret");
        return Encrypters.isEncrypted(secret) ? Encrypters.decode(secret) : secret;
    }

    /**
     * WeLink应答code为"200"时成功，否则以应答消息失败
     */
    private static Map<String, Object> check(Map<String, Object> reply) {
        // A null reply, or any code other than "200", fails. For example, code 401 with message
        // "m" gives the detail "401 m".
        if (reply == null || !OK.equals(String.valueOf(reply.get("code")))) {
            String message = reply == null ? "no reply" : reply.get("code") + " " + reply.get("message");
            throw new KDException(Constants.KD_WEB_EXCEPTION, String.format(ResManager.loadKDString("WeLink登录：接口调用失败：%s", "WeLinkAuthtication_2", BOS_LOGIN), message));
        }
        return reply;
    }
}
