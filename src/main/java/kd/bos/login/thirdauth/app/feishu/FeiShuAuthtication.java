/*
 * Feishu sign-in (imtype 6): for apptype feishu, the app given by the appid parameter gets an app access
 * token with its bos_fly_book_config secret, the one-time code is exchanged for the user's identity,
 * and the mobile (without +86), else the email, becomes the user flag. Failures go to the third-app log
 * and come back as an unsuccessful result.
 */
package kd.bos.login.thirdauth.app.feishu;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.log.ThirdAppLogUtils;

public class FeiShuAuthtication extends ThirdAppAuthtication {
    /**
     * Written to only for failures that are not a KDException; those failures skip the third-app
     * log.
     */
    private static Log logger = LogFactory.getLog(FeiShuAuthtication.class);

    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        // The check is case-insensitive, so "FeiShu" also matches. It is called on the literal, so
        // a missing apptype gives false instead of throwing.
        return "feishu".equalsIgnoreCase(request.getParameter("apptype"));
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        AppAuthResult result = new AppAuthResult();
        // The result starts out unsuccessful, so every early return and catch path reports failure
        // without setting the flag again.
        result.setSucceed(false);
        String appType = request.getParameter("apptype");
        String code = request.getParameter("code");
        // A missing or empty code ends the call before any remote request, and nothing goes to the
        // third-app log.
        if (StringUtils.isEmpty(code)) {
            result.setErrorMessage("code is null");
            return result;
        }
        String appId = request.getParameter("appid");
        try {
            // The same appid goes under both keys that FeiShuUtils reads, together with the
            // account's Feishu API address. One map serves both the token call and the identity
            // call.
            Map<String, Object> parameters = new HashMap<>(8);
            parameters.put("feishu_app_id", appId);
            parameters.put("flyBookAppId", appId);
            parameters.put(FeiShuUtils.FEISHU_URL_KEY, FeiShuUtils.getFlyUrl(currentCenter));
            String appAccessToken = FeiShuUtils.getAppAccessTokenWithException(parameters, currentCenter);
            Object data = FeiShuUtils.getAuthUserInfoWithException(parameters, appAccessToken, code).get("data");
            // If "data" is absent or not a map, an empty map is used, so the lookups below yield
            // empty values instead of a ClassCastException.
            Map<?, ?> user = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
            String mobile = FeiShuUtils.getMobile(StringUtils.getStringValue(user.get("mobile")));
            String email = StringUtils.getStringValue(user.get("email"));
            // A false return means neither a mobile nor an email could be used. It is raised as
            // FeiShuErrorMsg_11 so that it takes the logged KDException path below.
            if (!result.setMobileOrEmail(mobile, email)) {
                throw new KDException(new ErrorCode("FeiShuErrorMsg_11", FeiShuErrorMsg.getCodeMsg("FeiShuErrorMsg_11")));
            }
            result.setSucceed(true);
            result.setAppType(appType);
        } catch (KDException kde) {
            // A KDException without an error code gives "", which getCodeMsg maps to null.
            String resourceId = kde.getErrorCode() != null ? kde.getErrorCode().getCode() : "";
            // The error code goes to the log only if FeiShuErrorMsg knows it. For example,
            // FeiShuErrorMsg_9 is passed on, while an unknown code or "" passes null.
            boolean codeExist = StringUtils.isNotEmpty(FeiShuErrorMsg.getCodeMsg(resourceId));
            ThirdAppLogUtils.addLog(kde, request, 6L, appId, codeExist ? resourceId : null);
            result.setErrorMessage(kde.getMessage());
        } catch (Exception e) {
            logger.info("appAuthtication error", e);
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }
}
