/*
 * Context and lifetimes of sessions opened for third-party API apps.
 */
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.context.api.ApiContext;
import kd.bos.dc.api.model.Account;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionManager;

public class ThirdAPIAPPUtils {

    /**
     * Binds the API context of the app with that number to the current thread.
     */
    public static void createApiContext(String appNumber, Account account) {
        ApiContext context = ApiContext.create();
        context.setAppNum(appNumber);
        ApiContext.set(context);
    }

    /**
     * Token lifetime in seconds: the tenant setting bos_svc_api_token_timeout, else the session timeout.
     */
    public static int getTokenTimeout(String tenantId) {
        String timeout = SystemPropertyUtils.getProptyByTenant("bos_svc_api_token_timeout", tenantId);
        return StringUtils.isBlank(timeout) ? SessionDAO.getSessionTimeout(tenantId) : Integer.parseInt(timeout.trim());
    }

    /**
     * 令牌对应的会话仍有效时续期并返回true
     */
    public static boolean touchAppToken(SessionDAO sessionDAO, Map<String, String> sessionInfo, String sessionId) {
        if (!SessionUtils.verifyCookieSession(null, sessionId)) {
            return false;
        }
        SessionManager.touchSession(sessionId);
        return true;
    }
}
