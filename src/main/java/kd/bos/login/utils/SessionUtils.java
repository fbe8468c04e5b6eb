/*
 * Creates login sessions and reads them back. A session's id is the token the caller carries; its
 * attributes name the tenant, account, user, language, client and address it was opened for. Opening
 * one writes the user's login record to the operation log.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.api.ApiContext;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;

/**
 * A session is identified only by its id. All data lives in the SessionDAO attributes, and
 * SessionInfo objects are rebuilt from those attributes on demand.
 */
public class SessionUtils {

    /**
     * 为接口调用创建会话，返回会话ID（即accessToken）
     */
    public static String createNewSession4WS(Account account, Lang lang, String ip, Map<String, String> userInfo,
                                             LoginClientEnum client, int timeout) {
        // A random UUID without dashes gives a 32-character hex id, which callers use as the
        // access token.
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        // The LinkedHashMap writes attributes in insertion order. A null value, such as orgId when
        // userInfo has no "forgid" key, is skipped in the loop below rather than stored.
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("sessionTimeout", String.valueOf(timeout));
        attributes.put("tenantId", account.getTenantId());
        attributes.put("accountId", account.getAccountId());
        attributes.put("userId", userInfo.get("fid"));
        attributes.put("userName", userInfo.get("fusername"));
        attributes.put("orgId", userInfo.get("forgid"));
        attributes.put("language", lang.name());
        attributes.put("client", client.getDesc());
        attributes.put("loginIP", ip);
        // The formatter is created per call because SimpleDateFormat is not thread-safe. The time
        // is taken in the JVM's default time zone.
        attributes.put("loginTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Each session gets its own 32-character random token, stored as kdCsrfToken.
        attributes.put("kdCsrfToken", StringUtils.randomWord(32));
        ApiContext apiContext = ApiContext.get();
        // A context exists only when one is bound to the current thread, for example by
        // ThirdAPIAPPUtils.createApiContext. Other sessions carry no api3rdAppNum.
        if (apiContext != null) {
            attributes.put("api3rdAppNum", apiContext.getAppNum());
        }
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            if (attribute.getValue() != null) {
                sessionDAO.setAttribute(attribute.getKey(), attribute.getValue());
            }
        }
        // Only web and mobile sessions of a real user are registered as online. The fid "-1" is
        // the guest id that getGuestSessionData uses.
        if ((client == LoginClientEnum.WEB || client == LoginClientEnum.MOBILE) && !"-1".equals(userInfo.get("fid"))) {
            OnlineUserUtil.login(sessionId, client.getDesc(), timeout);
        }
        // The log is written after the attributes are stored, because addSessionLog reads the
        // session back to build the log entry.
        addSessionLog(account, sessionId, client, ip, "login");
        return sessionId;
    }

    /**
     * 记录会话的登录、登出操作日志（游客不记录）
     */
    public static void addSessionLog(Account account, String sessionId, LoginClientEnum client, String ip, String operation) {
        SessionParams params = new SessionParams();
        params.setClientEnum(client);
        params.setIP(ip);
        // This is null when the session has no attributes, and it is passed on to the log as is.
        SessionInfo si = getSessinInfoBySessionId(sessionId);
        LoginLogUtils.addLog(account, LoginLogUtils.initLoginLogInfo(si, params, operation), sessionId, si);
    }

    /**
     * 为浏览器用户创建会话并写回会话Cookie，返回会话ID
     */
    public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account account, Lang lang,
                                          String ip, Map<String, String> userInfo, LoginClientEnum client) {
        // The lifetime is the tenant's session timeout. With a null response no cookie is written
        // and only the id is returned.
        String sessionId = createNewSession4WS(account, lang, ip, userInfo, client, SessionDAO.getSessionTimeout(account.getTenantId()));
        if (response != null) {
            SessionManager.copySession(request, response, sessionId);
        }
        return sessionId;
    }

    /**
     * 校验会话ID对应的会话是否存在，防止使用伪造或已失效的会话
     */
    public static boolean verifyCookieSession(HttpServletRequest request, String sessionId) {
        // Null, empty or whitespace-only ids are rejected without a session lookup.
        if (StringUtils.isBlank(sessionId)) {
            return false;
        }
        // A session counts as existing only if it has a non-blank tenantId attribute, which
        // createNewSession4WS always writes.
        return StringUtils.isNotBlank(SessionDAOFactory.getSessionDAO(sessionId).getAttribute("tenantId"));
    }

    public static Map<String, String> getSessionInfo(SessionDAO sessionDAO, String sessionId) {
        return sessionDAO.getAttributesAsMap();
    }

    /**
     * 根据会话ID获取会话信息，会话不存在时返回null
     */
    public static SessionInfo getSessinInfoBySessionId(String sessionId) {
        Map<String, String> attributes = getSessionInfo(SessionDAOFactory.getSessionDAO(sessionId), sessionId);
        // A missing or expired session yields an empty map, which is mapped to null here instead
        // of an empty SessionInfo.
        return attributes.isEmpty() ? null : SessionManager.getSessionInfo(attributes);
    }

    /**
     * 游客会话的会话信息
     */
    public static SessionInfo getGuestSessionData(String clusterName, String tenantId, String accountId, Lang lang) {
        // The object is built in memory only, with user id "-1" and name "Guest". Nothing is
        // written to the session store.
        SessionInfo info = new SessionInfo();
        info.setTenantId(tenantId);
        info.setAccountId(accountId);
        info.setUserId("-1");
        info.setUserName("Guest");
        info.setLanguage(lang.name());
        info.setClient(LoginClientEnum.WEB.getDesc());
        return info;
    }

    /**
     * 为浏览器用户创建会话，并记下登录来源的应用信息（如云之家轻应用的yzjAppId、yzjAppTicket）；
     * 用过的轻应用票据按账套记入缓存，之后带该票据的请求由登录过滤器去掉票据
     */
    public static void createNewSession(HttpServletRequest request, HttpServletResponse response, Account account, Lang lang,
                                        String ip, Map<String, String> userInfo, Map<String, String> appInfo, LoginClientEnum client) {
        // The app attributes are written after the session has been created and logged, so the
        // login log entry does not contain them.
        String sessionId = createNewSession(request, response, account, lang, ip, userInfo, client);
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        appInfo.forEach((key, value) -> {
            if (value != null) {
                sessionDAO.setAttribute(key, value);
            }
        });
        String ticket = appInfo.get("yzjAppTicket");
        if (ticket != null) {
            // The entry maps the ticket to this session id under the account id.
            kd.bos.login.CacheLoginData.setAttribute(account.getAccountId(), ticket, sessionId);
        }
    }
}
