/*
 * Shared setup for the third-app tests. A static block starts the sign-in server on a free port
 * and points each provider's base-address property at a path under it, so every provider call
 * reaches that server. Requests and responses are dynamic proxies of the servlet interfaces: the
 * request answers from a fixed table plus the given parameters, and the response records cookies,
 * redirects and written pages into a Sent. Helpers seed users and plug-in rows, read session
 * attributes, and supply an SSO handler and a server that replies with no body.
 */
package kd.bos.login.service.apps;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sun.net.httpserver.HttpServer;

import kd.bos.login.WebAppTestSupport;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.session.SessionDAOFactory;
import kd.bos.standin.SignInServer;

/**
 * Requests as LoginFilter hands them to the third-party app sign-in, and the sign-in stand-in server
 * that every provider's API address points at.
 */
public abstract class ThirdAppTestSupport extends WebAppTestSupport {
    /**
     * Started once, when the class initializes; port 0 lets the system choose a free port, and
     * getBaseUrl reports the address chosen.
     */
    protected static final SignInServer SIGN_IN;

    static {
        try {
            SIGN_IN = SignInServer.start(0);
        } catch (java.io.IOException e) {
            // A checked IOException cannot leave a static initializer, so it is wrapped and the
            // class then fails to load.
            throw new ExceptionInInitializerError(e);
        }
        String base = SIGN_IN.getBaseUrl();
        System.setProperty("dd_url", base + "/dingtalk");
        System.setProperty("wxqyh_url", base + "/wecom");
        System.setProperty("wxgzh_url", base + "/wechat");
        System.setProperty("feishu_host", base + "/feishu");
        System.setProperty("welink_url", base + "/welink/");
    }

    /** What the fake response was sent. */
    public static final class Sent {
        /**
         * Cookies are kept in addCookie order; callers read the first one.
         */
        public final List<Cookie> cookies = new ArrayList<>();
        public String redirect;
        /**
         * Filled through the writers returned by getWriter.
         */
        final java.io.StringWriter page = new java.io.StringWriter();
    }

    /**
     * Arguments alternate name and value, and insertion order is kept. For example,
     * user("userid","dd001","mobile","1390...") gives {userid=dd001, mobile=1390...}. An odd count
     * fails on pairs[i + 1], and a name that is not a String fails the cast.
     */
    protected static Map<String, Object> user(Object... pairs) {
        Map<String, Object> user = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            user.put((String) pairs[i], pairs[i + 1]);
        }
        return user;
    }

    /**
     * A GET of /ierp/index.html with those parameters (name, value, ...) for account 100001.
     */
    protected static HttpServletRequest request(String... pairs) {
        // accountId always comes first; each pair is added both to the parameter map and,
        // unencoded, to the query string.
        Map<String, String[]> params = new LinkedHashMap<>();
        params.put("accountId", new String[]{ACCOUNT_ID});
        StringBuilder query = new StringBuilder("accountId=" + ACCOUNT_ID);
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], new String[]{pairs[i + 1]});
            query.append('&').append(pairs[i]).append('=').append(pairs[i + 1]);
        }
        Map<String, Object> answers = new HashMap<>();
        answers.put("getParameterMap", params);
        answers.put("getMethod", "GET");
        answers.put("getRequestURI", "/ierp/index.html");
        answers.put("getContextPath", "/ierp");
        answers.put("getScheme", "http");
        answers.put("getServerName", "localhost");
        answers.put("getServerPort", 8080);
        answers.put("getRemoteAddr", "127.0.0.1");
        answers.put("getQueryString", query.toString());
        return (HttpServletRequest) Proxy.newProxyInstance(ThirdAppTestSupport.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    // getParameter returns the first value for the name, or null when the name is
                    // absent.
                    if ("getParameter".equals(method.getName())) {
                        String[] values = params.get((String) args[0]);
                        return values == null ? null : values[0];
                    }
                    Class<?> type = method.getReturnType();
                    // Any other method is answered by name from the table, whatever its arguments.
                    // An unlisted method returns false for boolean, 0 for int, and null otherwise,
                    // so those two primitive returns never unbox a null.
                    return answers.getOrDefault(method.getName(), type == boolean.class ? false : type == int.class ? 0 : null);
                });
    }

    protected static HttpServletResponse response(Sent sent) {
        return (HttpServletResponse) Proxy.newProxyInstance(ThirdAppTestSupport.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    // Only these four calls have behaviour; every other call, such as setHeader,
                    // does nothing and returns null.
                    switch (method.getName()) {
                        case "addCookie":
                            sent.cookies.add((Cookie) args[0]);
                            return null;
                        case "sendRedirect":
                            sent.redirect = (String) args[0];
                            return null;
                        case "getWriter":
                            // Each getWriter call wraps the same buffer with autoflush, so text
                            // from several calls accumulates in page.
                            return new java.io.PrintWriter(sent.page, true);
                        case "encodeRedirectURL":
                            // The URL is returned unchanged, so the recorded redirect equals the
                            // target the service built.
                            return args[0];
                        default:
                            return null;
                    }
                });
    }

    protected static String attribute(String sessionId, String key) {
        return SessionDAOFactory.getSessionDAO(sessionId).getAttribute(key);
    }

    protected static void addUser(long id, String phone, String email) throws Exception {
        // Values are concatenated straight into the SQL. The user gets number N+id and name u+id,
        // is enabled and not forbidden, and MERGE keyed on fid lets repeated runs re-seed the same
        // row.
        execute("MERGE INTO t_sec_user (fid, fnumber, fusername, fphone, femail, fenable, fisforbidden) KEY (fid) VALUES ("
                + id + ", 'N" + id + "', 'u" + id + "', '" + phone + "', '" + email + "', '1', '0')");
    }

    protected static void plugin(long id, int imtype) throws Exception {
        // imtype picks the provider; the tests use 2 for DingTalk, 3 for WeCom, 4 for WeLink and 6
        // for Feishu.
        execute("MERGE INTO bos_thirdapp_plugin (id, imtype, pluginconfig) KEY (id) VALUES (" + id + ", " + imtype + ", '1')");
    }

    /** An SSO plug-in that vouches for the mobile in the ssomobile parameter; its login page is provider-login. */
    public static class MobileSSO implements ThirdSSOAuthHandler {
        @Override
        public boolean isNeedHandle(HttpServletRequest request) {
            // Claims only requests that carry ssomobile.
            return request.getParameter("ssomobile") != null;
        }

        @Override
        public void callTrdSSOLogin(HttpServletRequest request, HttpServletResponse response, String key) {
            try {
                // The key is passed to the provider page as back.
                response.sendRedirect("provider-login?back=" + key);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public UserAuthResult getTrdSSOAuth(HttpServletRequest request, HttpServletResponse response) {
            // Always succeeds, returning the raw ssomobile value typed as a mobile, so the
            // platform looks the user up by phone.
            UserAuthResult result = new UserAuthResult();
            result.setSucess(true);
            result.setUserType(UserProperType.Mobile);
            result.setUser(request.getParameter("ssomobile"));
            return result;
        }
    }

    /**
     * A server on a free port that answers every call with an empty body.
     */
    protected static HttpServer silentServer() throws java.io.IOException {
        // Port 0 lets the system choose the port, and a backlog of 0 uses the system default.
        HttpServer silent = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        silent.createContext("/", exchange -> {
            // A length of -1 means no response body is sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        silent.start();
        return silent;
    }
}
