/*
 * Runs the light-app login verifiers (system property login_verfiers) again for a request of a light-app
 * session that names an app number, so an app the user may not open is refused with an alert.
 */
package kd.bos.login.yunzhijia.lightapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyEnum;
import kd.bos.login.verfiy.VerifyResult;

public class LingappVerifier {
    private static final Log logger = LogFactory.getLog(LingappVerifier.class);
    private static final String LOGIN_VERIFY = "login_verfiers";

    /**
     * 校验未通过并已提示时返回true；非轻应用会话或未配置验证器时不校验
     */
    public static boolean verifyAll(HttpServletRequest request, HttpServletResponse response, String yzjAppId,
                                    String yzjAppTicket, String accountId, String sandboxId, String userOpenId) {
        // Comma-separated class names, such as "a.V1, b.V2". Each name is trimmed, loaded and
        // instantiated anew on every call.
        String verifiers = System.getProperty(LOGIN_VERIFY);
        if (StringUtils.isBlank(verifiers) || StringUtils.isBlank(yzjAppId)) {
            return false;
        }
        // The account is found by id with a null tenant; its eid becomes the E_ID parameter.
        Account account = AccountUtils.getCorrectAccount(accountId, null);
        Map<Object, String> systemParameters = new HashMap<>(4);
        // APP_ID is the request's appNumber parameter, not yzjAppId. yzjAppId only decides whether
        // to check at all, and appears in the log line.
        systemParameters.put(VerifyEnum.APP_ID, request.getParameter("appNumber"));
        systemParameters.put(VerifyEnum.OPEN_ID, userOpenId);
        systemParameters.put(VerifyEnum.E_ID, account.getEid());
        String errorMessage = null;
        // Verifiers run in listed order. The first refusal ends the loop, so later verifiers do
        // not run and that refusal's message is the one shown.
        for (String verifier : verifiers.split(",")) {
            try {
                VerifyResult result = ((BaseVerifier) Class.forName(verifier.trim()).newInstance())
                        .verify(systemParameters, request.getParameterMap(), account);
                if (!result.isSucceed()) {
                    errorMessage = result.getErrorMessage();
                    break;
                }
            } catch (Exception e) {
                logger.error(e);
                errorMessage = ResManager.loadKDString("系统错误，请联系系统管理员。", "LingappVerifier_0", "bos-login");
                break;
            }
        }
        // Every verifier passed: false tells the caller to go on with the login.
        if (errorMessage == null) {
            return false;
        }
        logger.info("light app " + yzjAppId + " refused for " + userOpenId + ": " + errorMessage);
        try {
            // The alert is written to the response. If writing fails it is only logged, and true
            // is still returned, so the caller stops either way.
            HttpUtils.webAlert(response, errorMessage);
        } catch (IOException e) {
            logger.error(e);
        }
        return true;
    }
}
