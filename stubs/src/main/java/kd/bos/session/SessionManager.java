/*
 * Stand-in for the platform's session manager, over the session store of SessionDAO.
 */
package kd.bos.session;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionManager {
    /** Name of the cookie that carries the session id to the browser. */
    public static final String SESSION_COOKIE = "KDSESSIONID";

    /**
     * Hands the session to the client: the session cookie, on the web app's path, HTTP only.
     */
    public static void copySession(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        Cookie cookie = new Cookie(SESSION_COOKIE, sessionId);
        String path = request.getContextPath();
        cookie.setPath(path == null || path.isEmpty() ? "/" : path);
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    public static void editSessionValue(String sessionId, String key, String value) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        if (sessionDAO.exists()) {
            sessionDAO.setAttribute(key, value);
        }
    }

    public static void removeSession(String sessionId) {
        SessionDAOFactory.getSessionDAO(sessionId).remove();
    }

    /**
     * Restarts the session's timeout.
     */
    public static void touchSession(String sessionId) {
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        if (sessionDAO.exists()) {
            sessionDAO.save(sessionDAO.load());
        }
    }

    public static SessionInfo getSessionInfo(Map<String, String> attributes) {
        SessionInfo info = new SessionInfo();
        info.setTenantId(attributes.get("tenantId"));
        info.setAccountId(attributes.get("accountId"));
        info.setUserId(attributes.get("userId"));
        info.setUserName(attributes.get("userName"));
        info.setUserOpenId(attributes.get("userOpenId"));
        info.setUserType(attributes.get("userType"));
        info.setOrgId(attributes.get("orgId"));
        info.setLanguage(attributes.get("language"));
        info.setClient(attributes.get("client"));
        info.setLoginIP(attributes.get("loginIP"));
        info.setLoginTime(attributes.get("loginTime"));
        info.setSandboxId(attributes.get("sandboxId"));
        info.setUid(attributes.get("uid"));
        info.setYzjAppId(attributes.get("yzjAppId"));
        info.setYzjAppTicket(attributes.get("yzjAppTicket"));
        info.setApi3rdAppId(attributes.get("api3rdAppId"));
        info.setApi3rdAppNum(attributes.get("api3rdAppNum"));
        info.setBizPartnerId(attributes.get("bizPartnerId"));
        info.setLoginOrg(attributes.get("loginOrg"));
        info.setAccCompany(attributes.get("accCompanyId"));
        return info;
    }
}
