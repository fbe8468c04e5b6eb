/*
 * Shared helpers of the login flows: tokens carried by requests, cache keys, lock times and user lookup
 * by the property a third party names.
 */
package kd.bos.login.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

public class LoginUtils {
    /** 错误信息与异常详情之间的分隔符 */
    public static final String SPLIT_SIGN = "##";
    /**
     * Resource project for this class's localized messages.
     */
    private static final String BOS_LOGIN = "bos-login";
    /** 游客（无权用户）的用户ID */
    private static final String GUEST_USER_ID = "-1";
    /**
     * Cache region holding, per account id, the shared guest session id.
     */
    private static final String GUEST_SESSION = "guest_session";
    /**
     * Cache region counting the SMS codes sent, keyed by account id followed by user name.
     */
    private static final String SMS_SEND_TIMES = "smsSendTimes";
    /**
     * 第三方应用ID或密钥连续错误后的锁定时间（秒）
     */
    private static final int THIRD_APP_ID_LOCK_TIME = 300;

    public static String getHeaderAccessToken(HttpServletRequest request) {
        // The camel-case header wins; access_token is read only when accessToken is missing or
        // empty.
        String accessToken = request.getHeader("accessToken");
        if (StringUtils.isEmpty(accessToken)) {
            accessToken = request.getHeader("access_token");
        }
        return accessToken;
    }

    /**
     * 接口会话在登录缓存中的标识
     */
    public static String getCacheKey(String sessionId) {
        // The prefix keeps API session keys apart from other login-cache entries, e.g. session abc
        // becomes api_session_abc.
        return "api_session_" + sessionId;
    }

    /**
     * 去掉地址末尾的"/"，便于拼接接口路径
     */
    public static String getPathString(String url) {
        String path = url;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static int thirdAppIdLockTime() {
        return THIRD_APP_ID_LOCK_TIME;
    }

    /**
     * 按第三方认证结果的用户类型查找用户；找不到用户，或checkEnable时用户不可用，抛出KDException
     */
    public static Map<String, String> getUserInfoByUserResultByType(Lang lang, Account account, UserAuthResult result,
                                                                    String user, boolean checkEnable) {
        Map<String, String> userInfo;
        // Uses the same mapping as LoginUserService.getUserList; any user type not listed falls
        // back to the number column.
        switch (result.getUserType()) {
            case UserId:
                userInfo = LoginUserService.getErpUserInfoByUserId(account, user, lang.name());
                break;
            case UserName:
                userInfo = LoginUserService.getErpUserInfoByUserName(account, user, lang.name());
                break;
            case Mobile:
                userInfo = LoginUserService.getErpUserInfoByPhone(account, user, lang.name());
                break;
            case Email:
                userInfo = LoginUserService.getErpUserInfoByEmail(account, user, lang.name());
                break;
            default:
                userInfo = LoginUserService.getErpUserInfoByNumber(account, user, lang.name());
                break;
        }
        // An empty map means no user; with checkEnable the map must also carry success = "1".
        // Without checkEnable, a disabled user's map, holding only success = "0", is returned as
        // is.
        if (userInfo.isEmpty() || (checkEnable && !Constants.YES.equals(userInfo.get("success")))) {
            throw new KDException(ResManager.loadKDString("该账号不可用，可能的原因有：1.该账号在系统中不存在；2.该账号未启用。",
                    "LoginUtils_0", BOS_LOGIN));
        }
        return userInfo;
    }

    /**
     * Guest sessions carry user id -1, compared in its string form.
     */
    public static boolean isGuestUser(String userId) {
        return GUEST_USER_ID.equals(userId);
    }

    /**
     * 账套的游客会话ID，会话失效时重新创建
     */
    public static String getGuestSessionId(String accountId, String tenantId, Lang lang, String ip) {
        // One guest session is shared by all guest requests of the account and kept in the cache
        // under the account id.
        String sessionId = CacheLoginData.getAttribute(GUEST_SESSION, accountId);
        // With no cached id, or with a cached id whose session is no longer valid, the code falls
        // through to creating a fresh session.
        if (SessionUtils.verifyCookieSession(null, sessionId)) {
            return sessionId;
        }
        Map<String, String> guest = new HashMap<>(4);
        // A minimal user row for the session; fid -1 is what isGuestUser recognises later.
        guest.put("fid", GUEST_USER_ID);
        guest.put("fusername", "Guest");
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        int timeout = SessionDAO.getSessionTimeout(tenantId);
        sessionId = SessionUtils.createNewSession4WS(account, lang, ip, guest, LoginClientEnum.WEB, timeout);
        // The cache entry gets the same lifetime as the session, so both expire together and the
        // next call rebuilds them.
        CacheLoginData.setAttribute(GUEST_SESSION, accountId, sessionId, timeout);
        return sessionId;
    }

    /**
     * 逗号分隔的权限类型中是否包含指定类型
     */
    public static boolean hasPrevilige(String type, String types) {
        // Exact match on the comma-split items, without trimming: in "1,3" the type "1" is found,
        // in "11" it is not, and a null list gives false.
        return types != null && Arrays.asList(types.split(",")).contains(type);
    }

    public static boolean isSupportLDAP(Account account) {
        // LDAP applies when the account's source types list LDAP as an exact item.
        return hasPrevilige("LDAP", account.getAllSourceTypes());
    }

    /**
     * 租户参数ldap.checkUserType为true时，仅职员走LDAP认证
     */
    public static boolean needCheckUserType(Account account) {
        // Only the text true, in any case, enables the check; an unset or other value gives false.
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("ldap.checkUserType", account.getTenantId()));
    }

    /**
     * 用户类型（逗号分隔）中包含职员类型1
     */
    public static boolean isClerk(String userType) {
        // Clerk is type "1": "1,2" is a clerk, "2" is not.
        return hasPrevilige("1", userType);
    }

    /**
     * 该用户名是否使用AD域账号登录
     */
    public static boolean checkLdapLogin(Account account, String userName) {
        // Administrator names are compared case-sensitively, so only the listed spellings bypass
        // LDAP when the account supports it.
        return isSupportLDAP(account) && !AdminUtils.getAdminList().contains(userName);
    }

    public static String getCorrectUserIDSalt(String userId) {
        // Null becomes the empty string; otherwise surrounding blanks are removed, e.g. " 42 "
        // becomes "42".
        return userId == null ? "" : userId.trim();
    }

    /**
     * 按当前语言返回句末符号
     */
    public static String getEndSymbol(String symbol) {
        // English gets a period; every other language keeps the symbol passed in.
        return Lang.en_US == LoginLangUtils.getLang() ? "." : symbol;
    }

    // ---------- 请求分类 ----------

    public static boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        // Case-insensitive prefix test, so "Multipart/form-data; boundary=x" counts and a missing
        // content type does not.
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    /**
     * 接口请求：/kapi/ 或 /api/ 下的地址
     */
    public static boolean isAPI(HttpServletRequest request) {
        String path = request.getRequestURI();
        // Substring test on the whole URI, so the segment may follow any context path, e.g.
        // /ierp/kapi/v2/x.
        return path.contains("/kapi/") || path.contains("/api/");
    }

    /**
     * 请求WebService的服务描述（?wsdl）
     */
    public static boolean isNeedWsdl(String path, HttpServletRequest request) {
        String query = request.getQueryString();
        // Needs a path under /kws/ with wsdl anywhere in the query string, in any case, e.g.
        // ?WSDL.
        return path.contains("/kws/") && query != null && query.toLowerCase().contains("wsdl");
    }

    /**
     * 系统参数bos_svc_ignore_ws为true时，WebService请求不校验会话
     */
    public static boolean getIgnoreWS() {
        // An unset property reads as false.
        return Boolean.parseBoolean(System.getProperty("bos_svc_ignore_ws"));
    }

    public static boolean isMCSystem() {
        return Boolean.parseBoolean(System.getProperty("mc.system"));
    }

    /**
     * 管理中心环境下，/mc/ 下的请求由管理中心自身的过滤器处理，这里直接放行
     */
    public static boolean isHandledByMCFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Both conditions must hold; when this returns true the chain has already run, and the
        // caller must not process the request further.
        if (isMCSystem() && request.getRequestURI().contains("/mc/")) {
            chain.doFilter(request, response);
            return true;
        }
        return false;
    }

    /**
     * 统一处理：以请求所属的租户和账套建立（尚无用户的）请求上下文，并设置本次请求的登录语言
     */
    public static void handleGenernal(HttpServletRequest request, HttpServletResponse response) {
        // Tenant and account come from the request; no user is set, and the context is created
        // without a session id.
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setTenantId(account.getTenantId());
        sessionInfo.setAccountId(account.getAccountId());
        RequestContextCreator.create(request, null, sessionInfo);
        // The language is set only after the context exists, using the language the request asks
        // for.
        LoginLangUtils.setLang(LoginLangUtils.getLoginLanguage(request));
    }

    private static String getRelativePath(HttpServletRequest request) {
        // Strips the context path: with context /ierp, the URI /ierp/login.html gives /login.html.
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    public static boolean isRootPathPage(HttpServletRequest request, String[] pages) {
        String path = getRelativePath(request);
        for (String page : pages) {
            // Exact comparison against "/" plus the page name; the query string is not part of the
            // URI, so login.html?x=1 still matches.
            if (path.equals("/" + page)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 应用根地址
     */
    public static boolean isRootPage(HttpServletRequest request) {
        String path = getRelativePath(request);
        // Both the bare context path and a trailing slash count as root.
        return path.isEmpty() || "/".equals(path);
    }

    public static boolean isIndexHTML(HttpServletRequest request) {
        // The index is the application root or /index.html.
        return isRootPage(request) || isRootPathPage(request, new String[]{"index.html"});
    }

    public static boolean isRootLoginPage(HttpServletRequest request) {
        return isRootPathPage(request, new String[]{"login.html", "login-mobile.html"});
    }

    public static boolean isIincludePageId(HttpServletRequest request) {
        // Needs pageId to be present and non-empty.
        return StringUtils.isNotEmpty(request.getParameter("pageId"));
    }

    public static boolean isPortal(HttpServletRequest request) {
        return isRootPathPage(request, new String[]{"portal.html"});
    }

    public static boolean isBatchInvokeAction(HttpServletRequest request) {
        return request.getRequestURI().endsWith("/form/batchInvokeAction.do");
    }

    /**
     * 下载插件的地址
     */
    public static boolean isDownloadPlugin(HttpServletRequest request, String path) {
        return path.endsWith("/api/getDetailByPath.do");
    }

    /**
     * 移动应用（MA）发起的请求
     */
    public static boolean isNeedAddOperation(HttpServletRequest request) {
        // Case-insensitive, so "ma" also matches.
        return "MA".equalsIgnoreCase(request.getParameter("operationType"));
    }

    // ---------- 令牌与会话 ----------

    /**
     * 租户参数bos_svc_allow_access_token不为false时，允许以参数access_token访问
     */
    public static boolean isAllowAcessToken(String tenantId) {
        // Token access is allowed unless the setting is explicitly false (in any case); an unset
        // setting counts as allowed.
        return !"false".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("bos_svc_allow_access_token", tenantId));
    }

    public static String getParameterAccessToken(HttpServletRequest request) {
        return request.getParameter("access_token");
    }

    public static String getWebServiceAccessToken(HttpServletRequest request) {
        String token = getParameterAccessToken(request);
        // The parameter takes precedence; the headers are checked only when it is empty.
        return StringUtils.isEmpty(token) ? getHeaderAccessToken(request) : token;
    }

    public static String getKDCookieValue(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with the platform session name wins.
                if (SessionManager.SESSION_COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static String getUserIdFromSession(String sessionId, boolean checkSession) {
        // An empty id gives null without touching the session store; with checkSession, an invalid
        // session also gives null.
        if (StringUtils.isEmpty(sessionId) || (checkSession && !SessionUtils.verifyCookieSession(null, sessionId))) {
            return null;
        }
        return getUserIdFromSession(null, sessionId);
    }

    public static String getUserIdFromSession(SessionDAO sessionDAO, String sessionId) {
        // When no DAO is given, the one for the session id is looked up.
        SessionDAO dao = sessionDAO != null ? sessionDAO : SessionDAOFactory.getSessionDAO(sessionId);
        return dao.getAttribute("userId");
    }

    public static SessionInfo getSessinInfoBySessionId(String sessionId) {
        return SessionUtils.getSessinInfoBySessionId(sessionId);
    }

    public static SessionInfo getSessionInfoBySessionId(HttpServletRequest request, String sessionId) {
        return SessionUtils.getSessinInfoBySessionId(sessionId);
    }

    /**
     * 租户参数bos_svc_kde_message为true时，支持短信链接中的加密会话
     */
    public static boolean isSupportedKDEMessage() {
        // The tenant comes from the current request context, or is null when there is none.
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("bos_svc_kde_message",
                RequestContext.get() == null ? null : RequestContext.get().getTenantId()));
    }

    /**
     * 非接口请求须带回会话的CSRF令牌（请求头kdcsrftoken）；页面的GET请求不校验
     */
    public static boolean chekCSRF(HttpServletRequest request, String csrfToken) {
        // Passes without comparing when the session holds no token, and for GET requests to
        // anything other than a .do action, such as pages.
        if (StringUtils.isEmpty(csrfToken) || ("GET".equalsIgnoreCase(request.getMethod()) && !request.getRequestURI().endsWith(".do"))) {
            return true;
        }
        // Otherwise the kdcsrftoken header must equal the token exactly; a missing header fails.
        return csrfToken.equals(request.getHeader("kdcsrftoken"));
    }

    /**
     * 请求来源IP须与登录IP一致
     */
    public static boolean chekIP(HttpServletRequest request, String loginIP) {
        // Passes when no login IP is recorded; otherwise the remote host must equal it as text.
        return StringUtils.isEmpty(loginIP) || loginIP.equals(NetAddressUtils.getRemoteHost(request));
    }

    /**
     * SSO下登录平台账号的缓存标识
     */
    public static String getSSOSupportCachkey(String sessionId, String accountId) {
        // For example, account 100 with session s1 gives sso_support_100_s1.
        return "sso_support_" + accountId + "_" + sessionId;
    }

    /**
     * 租户参数bos_svc_login_under_sso为true时，统一认证下也可登录平台账号
     */
    public static boolean isSupportLoginUnderSSO(Account account) {
        // Only the text true, in any case, enables it.
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("bos_svc_login_under_sso", account.getTenantId()));
    }

    // ---------- 游客 ----------

    public static boolean isGuestUser(SessionDAO sessionDAO, String sessionId) {
        // A null id is never a guest; otherwise the session's userId is compared with -1.
        return sessionId != null && isGuestUser(getUserIdFromSession(sessionDAO, sessionId));
    }

    /**
     * Same test as isGuestUser, always resolving the session DAO from the id.
     */
    public static boolean isGuestSessionId(String sessionId) {
        return sessionId != null && isGuestUser(getUserIdFromSession(null, sessionId));
    }

    /**
     * 游客可访问的接口地址
     */
    public static boolean isAPIByGuestUser(ServletRequest servletRequest, HttpServletResponse response, SessionDAO sessionDAO,
                                           String sessionId) {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String path = getRelativePath(request);
        // Platform-wide guest URLs are checked first, since only the account's own list needs the
        // account resolved; matching is on the exact relative path.
        if (GuestURLUtils.getCommonAPIURLList().contains(path)) {
            return true;
        }
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        List<String> accountUrlList = GuestURLUtils.getAPIURLListByAccount(account);
        // A null account list means the account has no guest APIs of its own.
        return accountUrlList != null && accountUrlList.contains(path);
    }

    /**
     * 打开指定表单（form/formId）的页面请求，先以游客身份进入，再由表单权限决定是否登录
     */
    public static boolean isLoginByGuestUser(HttpServletRequest request, HttpServletResponse response) {
        // Either parameter being non-empty counts; the page must also be the root, /index.html or
        // /mobile.html.
        boolean hasForm = StringUtils.isNotEmpty(request.getParameter("form")) || StringUtils.isNotEmpty(request.getParameter("formId"));
        return hasForm && (isIndexHTML(request) || isRootPathPage(request, new String[]{"mobile.html"}));
    }

    public static String loginByGuestUser(HttpServletRequest request, HttpServletResponse response) {
        // Returns null when this is not a guest form request; otherwise the guest session is
        // fetched as a non-API call, so it is written to the client.
        return isLoginByGuestUser(request, response) ? getGuestGloalSessionId(request, response, false, false) : null;
    }

    /**
     * 账套的游客会话；非接口请求时会话写回客户端
     */
    public static String getGuestGloalSessionId(HttpServletRequest request, HttpServletResponse response, boolean isAPI,
                                                boolean noFormPerm) {
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        String sessionId = getGuestSessionId(account.getAccountId(), account.getTenantId(),
                LoginLangUtils.getLoginLanguage(request), NetAddressUtils.getRemoteHost(request));
        // API callers get only the id; page requests also get the session copied onto the
        // response.
        if (!isAPI) {
            SessionManager.copySession(request, response, sessionId);
        }
        return sessionId;
    }

    /**
     * 以游客身份为账套建立请求上下文
     */
    public static void createGuestRequestContext(HttpServletRequest request, Account account) {
        String sessionId = getGuestSessionId(account.getAccountId(), account.getTenantId(), LoginLangUtils.getLoginLanguage(request),
                NetAddressUtils.getRemoteHost(request));
        // Binds the context to the guest session and to that session's stored info.
        RequestContextCreator.create(request, sessionId, SessionUtils.getSessinInfoBySessionId(sessionId));
    }

    // ---------- 页面输出 ----------

    static String getPage(HttpServletRequest request, String page) throws IOException {
        // Reads the resource from the web app; try-with-resources closes the stream, and a missing
        // page throws KDException naming it.
        try (InputStream in = request.getServletContext().getResourceAsStream(page)) {
            if (in == null) {
                throw new KDException(ResManager.loadKDString("页面%s不存在。", "LoginUtils_1", BOS_LOGIN, page));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads in 4 KB chunks until read reports end of stream, then decodes the whole
            // content as UTF-8.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String getLoginPage(HttpServletRequest request) throws IOException {
        return getPage(request, "/login.html");
    }

    public static String getLoginMobilePage(HttpServletRequest request) throws IOException {
        return getPage(request, "/login-mobile.html");
    }

    /**
     * Index and nocode pages go through getSessionPage to fill the CSRF placeholder, while the
     * login pages are served unchanged.
     */
    public static String getIndexHtml(HttpServletRequest request) throws IOException {
        return getSessionPage(request, "/index.html");
    }

    public static String getNoceIndexHtml(HttpServletRequest request) throws IOException {
        return getSessionPage(request, "/nocode.html");
    }

    public static void outputPortalString(HttpServletRequest request, HttpServletResponse response) throws IOException {
        outputString(response, getSessionPage(request, "/portal.html"));
    }

    /**
     * 登录后的页面，占位符${kdCsrfToken}换为当前会话的CSRF令牌
     */
    private static String getSessionPage(HttpServletRequest request, String page) throws IOException {
        RequestContext ctx = RequestContext.get();
        // Without a request context or a stored token, the placeholder is replaced with an empty
        // string.
        String token = ctx == null ? null : SessionDAOFactory.getSessionDAO(ctx.getGlobalSessionId()).getAttribute("kdCsrfToken");
        // String.replace swaps every occurrence of ${kdCsrfToken} in the page, not only the first.
        return getPage(request, page).replace("${kdCsrfToken}", token == null ? "" : token);
    }

    public static void outputString(HttpServletResponse response, String html) throws IOException {
        // The content type is set before getWriter so that the writer encodes in UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
        response.getWriter().flush();
    }

    /**
     * 系统参数login.urlmap（"源地址=目标地址"，以分号分隔）中映射的地址重定向到目标
     */
    public static boolean isHandledUrlMap(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String urlMap = System.getProperty("login.urlmap");
        // An unset or empty property means no mapping, and false is returned.
        if (StringUtils.isNotEmpty(urlMap)) {
            String path = getRelativePath(request);
            for (String entry : urlMap.split(";")) {
                // Splits on the first '=' only, so targets may contain '='; entries lacking '='
                // are skipped, and the first entry whose trimmed source equals the path wins. For
                // example, "/old.html=/new.html" sends /old.html to the context path plus
                // /new.html.
                String[] pair = entry.split("=", 2);
                if (pair.length == 2 && pair[0].trim().equals(path)) {
                    response.sendRedirect(RevProxyUtil.getURLContextPath(request) + StringUtils.getTrimedBlank(pair[1]));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 登录类错误的应答
     */
    public static String getLoginResponse(String errorCode, String message) {
        Map<String, Object> result = new HashMap<>(4);
        // For example, ("401", "bad") gives success false, errorcode "401" and description "bad"
        // in one JSON object.
        result.put("success", false);
        result.put("errorcode", errorCode);
        result.put("description", message);
        return JSONUtils.toString(result);
    }

    /**
     * 请求参数（form、formId除外），以"&"开头拼接，便于追加到已带参数的地址后
     */
    public static String builderParamter(HttpServletRequest request) throws UnsupportedEncodingException {
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            // form and formId are dropped; every other name is kept, once per value.
            if ("form".equals(entry.getKey()) || "formId".equals(entry.getKey())) {
                continue;
            }
            for (String value : entry.getValue()) {
                // Names and values are URL-encoded and each pair starts with '&': a=1&a=2 with
                // form=x yields "&a=1&a=2", and no parameters yield "".
                params.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return params.toString();
    }

    // ---------- 验证码与短信 ----------

    /**
     * 需要图形验证码时，参数verifyCode须与为verifyCodeId签发的验证码一致；不一致时写回错误并返回false
     */
    public static boolean proveVerifyCode(HttpServletRequest request, HttpServletResponse response, boolean writeError,
                                          boolean needVerifyCode, int timeout) throws IOException {
        if (!needVerifyCode) {
            return true;
        }
        String codeId = request.getParameter("verifyCodeId");
        // Without verifyCodeId there is no issued code to compare, so the check fails.
        String issued = codeId == null ? null : CacheLoginData.getAttribute("verifyCode", codeId);
        String code = request.getParameter("verifyCode");
        // The comparison ignores case; a null typed code never matches.
        if (issued != null && issued.equalsIgnoreCase(code)) {
            // The code is removed on success, so each issued code is accepted once; a wrong
            // attempt leaves it in place.
            CacheLoginData.remove("verifyCode", codeId);
            return true;
        }
        if (writeError) {
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", false);
            result.put("msg", ResManager.loadKDString("图形验证码错误或已失效。", "LoginUtils_2", BOS_LOGIN));
            // The error JSON is written only when the caller asks for it; false is returned either
            // way.
            ActionUtil.writeResponseJson(response, JSONUtils.toString(result));
        }
        return false;
    }

    /**
     * 每个用户每天可获取的短信验证码条数：系统参数login.sms.maxtimes，默认10
     */
    public static Map<String, Object> isAllowSendSms(String accountId, String userName) {
        // Integer.getInteger reads the JVM system property, using 10 when it is unset or not a
        // number.
        int maxTimes = Integer.getInteger("login.sms.maxtimes", 10);
        String times = CacheLoginData.getAttribute(SMS_SEND_TIMES, accountId + userName);
        int sent = times == null ? 0 : Integer.parseInt(times);
        Map<String, Object> result = new HashMap<>(4);
        // With the limit at 10, nine earlier sends give success and store 10; at 10 the request is
        // refused with the message.
        result.put("success", sent < maxTimes);
        if (sent < maxTimes) {
            // Each successful send rewrites the counter with a fresh 24-hour lifetime, so the
            // count lapses 24 hours after the last send.
            CacheLoginData.setAttribute(SMS_SEND_TIMES, accountId + userName, String.valueOf(sent + 1), 24 * 60 * 60);
        } else {
            result.put("message", String.format(ResManager.loadKDString("今天获取验证码已达%s次，请明天再试。", "LoginUtils_3", BOS_LOGIN), maxTimes));
        }
        return result;
    }

    public static void clearSmsSendTimes(String accountId, String userName) {
        // Drops the counter so the next isAllowSendSms call starts from zero.
        CacheLoginData.remove(SMS_SEND_TIMES, accountId + userName);
    }

    /**
     * 带区号的手机号（如86-13800000000）原样返回，格式不对时返回null
     */
    public static String verifyPhoneNumber(String phone) {
        // Needs a 1–4 digit area code, a hyphen, then 5–15 digits: "86-13800000000" passes, while
        // "13800000000" and "+86-13800000000" give null.
        return phone != null && phone.matches("\\d{1,4}-\\d{5,15}") ? phone : null;
    }

    /**
     * 跳转地址是否在本系统内：相对地址，或主机与当前请求相同
     */
    public static boolean isSelfEnvironment(String redirect, HttpServletRequest request, HttpServletResponse response) {
        // A target without "://" is relative and returns true, except a protocol-relative one
        // starting with "//"; null also returns true.
        if (redirect == null || !redirect.contains("://")) {
            return redirect == null || !redirect.startsWith("//");
        }
        String host = redirect.substring(redirect.indexOf("://") + 3).split("[/?#]")[0];
        // The host, with or without its port, must match the request's server name, ignoring case;
        // a different port fails.
        return host.equalsIgnoreCase(request.getServerName() + ":" + request.getServerPort())
                || host.equalsIgnoreCase(request.getServerName());
    }

    /**
     * 只含一段提示信息的页面
     */
    public static String getErrorPageString(String message) {
        // The message is HTML-escaped before it is placed in the paragraph.
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><p>"
                + org.apache.commons.lang.StringEscapeUtils.escapeHtml(message) + "</p></body></html>";
    }
}
