/*
 * Pages and answers the login filter gives itself: login redirects, session-timeout answers, logout.
 */
package kd.bos.login.filter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yunzhijia.lightapp.impl.YunzhijiaLightAppLoginImpl;
import kd.bos.login.yzjprivate.lightapp.impl.YzjpcdLightAppLoginImpl;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

/**
 * Stateless apart from the logger. Most public methods end the request by writing a body,
 * redirecting, or handing it to another login component.
 */
public class LoginManage {
    private static Log logger = LogFactory.getLog(LoginManage.class);
    /**
     * The resource project name used for every ResManager.loadKDString lookup in this class.
     */
    private static final String BOS_LOGIN = "bos-login";

    /**
     * 第三方应用免登失败时的提示页，用户点击后到登录页（登录后回到原地址）
     */
    public void showThirdAppLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl) {
        String title = ResManager.loadKDString("未能自动登录", "LoginManage_0", BOS_LOGIN);
        String text = ResManager.loadKDString("未找到与当前第三方应用用户对应的可用账号，请使用平台账号登录。", "LoginManage_1", BOS_LOGIN);
        String button = ResManager.loadKDString("去登录", "LoginManage_2", BOS_LOGIN);
        // The redirect URL is HTML-escaped because it is placed in an href attribute; for example,
        // a&b becomes a&amp;b. The title, text and button are inserted as loaded.
        String href = StringEscapeUtils.escapeHtml(redirectUrl);
        // The content type is set before getWriter, so the writer encodes the page in UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        try {
            response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" "
                    + "content=\"width=device-width,initial-scale=1\"><title>" + title + "</title></head><body><h3>" + title
                    + "</h3><p>" + text + "</p><p><a id=\"login\" href=\"" + href + "\">" + button + "</a></p></body></html>");
        } catch (IOException e) {
            // A failure to write is only logged, so the caller sees no exception.
            logger.error("showThirdAppLoginPage", e);
        }
    }

    /**
     * 记下登出日志，结束会话并清除客户端Cookie，返回会话所属账套（会话不存在时为传入的账套）
     */
    public String removeSessionId(HttpServletRequest request, HttpServletResponse response, String globalSessionId,
                                  String accountId, String tenantId) {
        // The session's account is read before the session is removed below. A null session id
        // skips the lookup and gives null.
        String sessionAccountId = globalSessionId == null ? null
                : SessionDAOFactory.getSessionDAO(globalSessionId).getAttribute("accountId");
        // The logout is logged only when the session carried an account. The client kind from
        // AgentUtil goes through LoginClientEnum.valueOf, so it must be the name of one of that
        // enum's constants.
        if (StringUtils.isNotEmpty(sessionAccountId)) {
            SessionUtils.addSessionLog(AccountUtils.getAccountById(sessionAccountId), globalSessionId,
                    LoginClientEnum.valueOf(AgentUtil.getLoginClientEnumType(request)), NetAddressUtils.getRemoteHost(request), "logout");
        }
        if (globalSessionId != null) {
            SessionManager.removeSession(globalSessionId);
        }
        // An empty value with max-age 0 tells the browser to drop the cookie. Browsers match on
        // name and path, so the path used is the context path, or "/" when the context path is
        // empty.
        Cookie cookie = new Cookie(SessionManager.SESSION_COOKIE, "");
        String path = request.getContextPath();
        cookie.setPath(path == null || path.isEmpty() ? "/" : path);
        cookie.setMaxAge(0);
        response.addCookie(cookie);
        // For example, a session owned by "A2" with "A1" passed in returns "A2". With no session,
        // or no account in it, "A1" is returned.
        return StringUtils.isEmpty(sessionAccountId) ? accountId : sessionAccountId;
    }

    /**
     * 到登录页，登录后回到当前请求的地址
     */
    public void showLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The URL is built from the current request, so the user comes back to it after logging
        // in.
        showLoginPage(request, response, URLUtils.buildRedirectUrl(request));
    }

    /**
     * 账套启用第三方认证并配置了单点登录插件时转到单点登录，否则到平台登录页
     */
    public void showLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl) throws IOException {
        // Resolves the account from the request alone, because no explicit account id is given.
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        // Both conditions must hold: the account names an SSO plugin, and its source types grant
        // third-party access. Otherwise the platform login page is used.
        if (StringUtils.isNotEmpty(account.getSsoPlugin())
                && LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), account.getAllSourceTypes())) {
            // The plugin name is used as a bean name, and the bean is cast, so it must implement
            // ThirdSSOAuthHandler. The redirectUrl argument is not passed on; the handler builds
            // its own callback from the tenant and account ids.
            ThirdSSOAuthHandler handler = (ThirdSSOAuthHandler) BeanUtils.getBean(account.getSsoPlugin());
            handler.callTrdSSOLogin(request, response, handler.getERPCallback(request, account.getTenantId(), account.getAccountId()));
            return;
        }
        toLoginPage(request, response, redirectUrl);
    }

    private void toLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl) throws IOException {
        // Clients that AgentUtil reports as mobile get login-mobile.html.
        String page = AgentUtil.isMobile(request) ? "login-mobile.html" : "login.html";
        // The page name is appended directly, so the context path needs a trailing slash. The
        // redirect URL is URL-encoded so its own characters survive as a single parameter; for
        // example, "/a?x=1&y=2" becomes "%2Fa%3Fx%3D1%26y%3D2".
        response.sendRedirect(RevProxyUtil.getURLContextPath(request) + page + "?redirect=" + URLEncoder.encode(redirectUrl, "UTF-8"));
    }

    public void redirectToYZJLogin(HttpServletRequest request, HttpServletResponse response, String redirectUrl) throws IOException {
        // Same result as toLoginPage. No Yunzhijia-specific step is taken here.
        toLoginPage(request, response, redirectUrl);
    }

    public void redirectToStandaloneLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Carries no redirect parameter, so the user is not sent back anywhere after logging in.
        response.sendRedirect(RevProxyUtil.getURLContextPath(request) + "login.html");
    }

    public void outputAjaxTimeoutError(ServletResponse response) throws IOException {
        // Writes error code 2 in the JSON shape of writeError, e.g.
        // {"success":false,"error_code":2,"error_desc":"..."}.
        writeError(response, 2, ResManager.loadKDString("登录已超时，请重新登录。", "LoginManage_3", BOS_LOGIN));
    }

    public void outputAPITimeoutErroror(ServletResponse response) throws IOException {
        // Writes error code 1, in the same shape as the timeout answer.
        writeError(response, 1, ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", BOS_LOGIN));
    }

    /**
     * WebService调用的会话错误：SOAP Fault
     */
    public void outputWebServiceSessionErroror(ServletResponse response) throws IOException {
        // A SOAP 1.1 Fault whose faultcode, soap:Client, puts the error on the caller's side. It
        // is sent as text/xml.
        response.setContentType("text/xml;charset=UTF-8");
        response.getWriter().write("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Client</faultcode><faultstring>"
                + ResManager.loadKDString("会话无效，请重新获取访问令牌。", "LoginManage_4", BOS_LOGIN)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
        // Flushing commits the response, so headers can no longer be changed afterwards.
        response.getWriter().flush();
    }

    /**
     * All the JSON error answers in this class go through this method, so they share the success,
     * error_code and error_desc fields.
     */
    private static void writeError(ServletResponse response, int errorCode, String message) throws IOException {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("error_code", errorCode);
        result.put("error_desc", message);
        ActionUtil.writeResponseJson(response, JSONUtils.toString(result));
    }

    /** 租户参数：云之家轻应用由应用集成处理，登录过滤器不再处理 */
    private static final String YZJ_APPS_ENABLE = "yzj_apps_enable";
    /** 租户参数：云之家为私有部署 */
    private static final String YZJ_PRIVATE_CLOUD = "yzj_private_cloud";

    public static boolean enableYzjApps(String tenantId) {
        // Only the text "true", in any letter case, enables it. Null or any other value gives
        // false.
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant(YZJ_APPS_ENABLE, tenantId));
    }

    /**
     * 云之家轻应用凭票据登录：公有云或私有部署的实现
     */
    public void loginByLightAppId(HttpServletRequest request, HttpServletResponse response, String appId, String ticket) {
        // The tenant code taken from RevProxyUtil is used as the tenant for the property lookup
        // and is passed on to the login implementation.
        String tenantNo = RevProxyUtil.getTenantCode(request);
        boolean privateCloud = "true".equalsIgnoreCase(
                SystemPropertyUtils.getProptyByTenant(YZJ_PRIVATE_CLOUD, tenantNo));
        // A private-cloud tenant gets the Yzjpcd implementation; every other tenant gets the
        // public Yunzhijia one.
        LightAppLogin login = privateCloud ? new YzjpcdLightAppLoginImpl() : new YunzhijiaLightAppLoginImpl();
        login.lightAppLogin(request, response, tenantNo, appId, ticket);
    }

    /**
     * 云之家公共号页面（/asimov/）：凭公共号带来的票据登录
     */
    public void doYunzhijiaPubacc(HttpServletRequest request, HttpServletResponse response) {
        // The appid and ticket come straight from request parameters. Either is passed on as null
        // when absent.
        loginByLightAppId(request, response, request.getParameter("appid"), request.getParameter("ticket"));
    }

    /**
     * 到平台自身的登录页（如单点登录不可用时），登录后回到当前地址
     */
    public void redirectToStandardLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Like showLoginPage(request, response), but it skips the SSO check and always goes to the
        // platform page.
        toLoginPage(request, response, URLUtils.buildRedirectUrl(request));
    }
}
