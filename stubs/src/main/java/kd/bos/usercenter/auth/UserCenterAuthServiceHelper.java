/*
 * Stand-in for the platform's user center, which the v3 token endpoint loads by name: it resolves a
 * one-time ticket (issued into the login cache) or a refresh token (cached against the access token it
 * came with) to the user it was issued for.
 */
package kd.bos.usercenter.auth;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.CacheLoginData;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.user.LoginUserService;
import kd.bos.session.AuthMethodEnum;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;

public class UserCenterAuthServiceHelper {
    private static final LoginCacheService TICKETS = new LoginCacheService();

    public static Map<String, String> getAuthUserInfo(Map<String, String> body, Lang lang, Account account) {
        String userId;
        if ("refresh_token".equals(body.get("grant_type"))) {
            String accessToken = CacheLoginData.getAttribute("refresh", body.get("refresh_token"));
            userId = accessToken == null ? null : SessionDAOFactory.getSessionDAO(accessToken).getAttribute("userId");
        } else {
            String ticket = body.get("ticket");
            userId = isIssuedTicket(ticket, account) ? TICKETS.get(ticket) : null;
            if (userId != null) {
                TICKETS.remove(ticket);
            }
        }
        if (userId == null) {
            throw new KDException("authorization is invalid or expired.");
        }
        Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(account, userId, lang.name());
        if (userInfo.isEmpty()) {
            throw new KDException("user does not exist.");
        }
        return userInfo;
    }

    /**
     * Tickets are "<accountId>_" and 64 characters, as LoginAuthenticationServiceImpl issues them.
     */
    private static boolean isIssuedTicket(String ticket, Account account) {
        String prefix = account.getAccountId() + "_";
        return ticket != null && ticket.startsWith(prefix) && ticket.length() == prefix.length() + 64;
    }

    /**
     * Marks the new session as opened by a code.
     */
    public static void handleAuthSuccess(String accessToken, Map<String, String> userInfo, Account account) {
        SessionManager.editSessionValue(accessToken, "authmethod", AuthMethodEnum.AUTH_CODE_API.getCode());
    }
}
