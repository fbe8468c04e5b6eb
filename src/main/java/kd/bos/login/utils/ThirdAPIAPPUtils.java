/*
 * Context and lifetimes of sessions opened for third-party API apps.
 */
package kd.bos.login.utils;

import kd.bos.context.api.ApiContext;
import kd.bos.dc.api.model.Account;
import kd.bos.session.SessionDAO;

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
}
