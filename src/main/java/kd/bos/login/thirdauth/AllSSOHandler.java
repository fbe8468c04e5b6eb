/*
 * Keeps one SSO handler per account in a static concurrent map, and on logout runs the logout
 * logic of the handler registered for the current request's account. Registration and lookup build
 * the same key, a fixed prefix followed by the account id, so a handler is found only under the
 * exact account id it was put with.
 */
package kd.bos.login.thirdauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.db.pktemptable.utils.DiscardUtil;

import org.apache.commons.lang3.StringUtils;

public class AllSSOHandler {

    private static Map<String, ThirdSSOAuthHandler> allHanders = new ConcurrentHashMap<String, ThirdSSOAuthHandler>(8);

    private static final String MAP_STR = "ssoauthhandler";

    /**
     * Put hander.
     *
     * @param accountId the account id
     * @param handler   the handler
     */
    public static void putHander(String accountId, ThirdSSOAuthHandler handler) {
        String key = MAP_STR + accountId;
        // The first registration wins. For example, a second handler put for account 1001 is
        // ignored, and the one stored under ssoauthhandler1001 stays.
        if (!allHanders.containsKey(key)) {
            allHanders.put(key, handler);
        }
    }

    /**
     * Handle logout logic.
     *
     * @param servletRequest the servlet request
     */
    public static void handleLogoutLogic(HttpServletRequest servletRequest) {
        if (allHanders.size() > 0) {
            final RequestContext rct = RequestContext.get();
            // Without a request context or an account id there is no key to look up, so logout
            // handling is skipped.
            if (rct == null || StringUtils.isBlank(rct.getAccountId())) {
                return;
            }
            String key = MAP_STR + rct.getAccountId();
            ThirdSSOAuthHandler ssoAuthHandler = allHanders.get(key);
            // Any exception thrown here is discarded, so logout handling never passes an error to
            // the caller. This includes the case where no handler is registered for the account.
            try {
                ssoAuthHandler.processLogoutLogic(servletRequest);
            } catch (Exception e) {
                DiscardUtil.discard();
            }
        }
    }

}
