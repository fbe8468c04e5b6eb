package kd.bos.login.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.utils.SessionUtils;
import kd.bos.mq.MQFactory;
import kd.bos.session.SessionDAOFactory;

/**
 * LoginFilter on /* lets sessions through, refuses forged ones, serves login pages and logs out.
 */
class LoginFilterTest extends WebAppTestSupport {
    private static final String INDEX = "/index.html?formId=pc_main_console";

    @BeforeAll
    static void data() throws Exception {
        execute("MERGE INTO t_sec_user (fid, fusername, fenable) KEY (fid) VALUES (60001, 'filteruser', '1')");
    }

    static String session(String userId) {
        Map<String, String> user = new HashMap<>();
        user.put("fid", userId);
        return SessionUtils.createNewSession4WS(AccountUtils.getCorrectAccount(ACCOUNT_ID, null), Lang.zh_CN, "127.0.0.1", user,
                LoginClientEnum.WEB, 600);
    }

    /**
     * Reads pairs two at a time, so headers("Cookie", "a", "kdcsrftoken", "b") yields two entries.
     * A repeated name keeps its last value, and an odd argument count throws
     * ArrayIndexOutOfBoundsException on the final name.
     */
    static Map<String, String> headers(String... pairs) {
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            headers.put(pairs[i], pairs[i + 1]);
        }
        return headers;
    }

    @Test
    void liveSessionsPassWithTheirUser() throws Exception {
        String sessionId = session("60001");
        Response index = call("GET", INDEX, headers("Cookie", "KDSESSIONID=" + sessionId), null);
        assertEquals(200, index.status, index.body);
        // The rendered portal page carries id="portal".
        assertTrue(index.body.contains("id=\"portal\""));
        // ierpanchor=a becomes a URL fragment: the filter redirects to the same URL without the
        // parameter and with #a appended. The redirect target is then served normally.
        Response anchor = call("GET", INDEX + "&ierpanchor=a", headers("Cookie", "KDSESSIONID=" + sessionId), null);
        String location = anchor.headers.get("Location").get(0);
        assertTrue(location.endsWith("/index.html?formId=pc_main_console#a"), location);
        assertEquals(200, call("GET", location.replace("#a", ""), headers("Cookie", "KDSESSIONID=" + sessionId), null).status);
        // Each page must contain exactly one <html> tag, so a page served twice or nested in
        // another page fails. Splitting with limit -1 keeps trailing empty pieces, so the number
        // of pieces minus one equals the number of tags.
        for (String page : new String[]{"/portal.html", "/nocode.html", "/nocodedebug.html"}) {
            Response served = call("GET", page, headers("Cookie", "KDSESSIONID=" + sessionId), null);
            assertEquals(1, served.body.split("<html>", -1).length - 1, page + served.body);
        }

        // The access_token header also carries a session for /kapi paths, and the filter resolves
        // it to user 60001.
        Response api = call("GET", "/kapi/app/demo/query", headers("access_token", sessionId), null);
        assertEquals("60001", api.json().get("userId"), api.body);
    }

    @Test
    void forgedOrIncompleteSessionsAreRefused() throws Exception {
        String sessionId = session("60001");
        // Scrapes the CSRF token from the kdcsrftoken meta tag of the rendered portal page.
        Matcher page = Pattern.compile("name=\"kdcsrftoken\" content=\"(\\w+)\"")
                .matcher(call("GET", INDEX, headers("Cookie", "KDSESSIONID=" + sessionId), null).body);
        assertTrue(page.find());
        String csrf = page.group(1);
        // A second session acts as a vscode client. It is linked to the page session through its
        // pcSessionId attribute only on a POST that passes the CSRF check.
        String vscode = session("60001");
        Response noToken = call("POST", "/form/getConfig.do?vscodeSessionId=" + vscode, headers("Cookie", "KDSESSIONID=" + sessionId), "{}");
        // Without kdcsrftoken the POST gets 403, and pcSessionId stays unset.
        assertEquals(403, noToken.status);
        assertNull(SessionDAOFactory.getSessionDAO(vscode).getAttribute("pcSessionId"));
        Response wrongToken = call("POST", "/form/getConfig.do", headers("Cookie", "KDSESSIONID=" + sessionId, "kdcsrftoken", "x"), "{}");
        assertEquals(403, wrongToken.status);
        assertTrue(wrongToken.json().get("error_desc").toString().contains("CSRF"));
        Response rightToken = call("POST", "/form/getConfig.do?vscodeSessionId=" + vscode, headers("Cookie", "KDSESSIONID=" + sessionId, "kdcsrftoken", csrf), "{}");
        // With the right token the request passes the filter and ends at 404 because no handler
        // answers. The vscode session now holds the page session id.
        assertEquals(404, rightToken.status);
        assertEquals(sessionId, SessionDAOFactory.getSessionDAO(vscode).getAttribute("pcSessionId"));

        Response otherIp = call("GET", INDEX, headers("Cookie", "KDSESSIONID=" + sessionId, "X-Forwarded-For", "10.9.9.9"), null);
        assertEquals(403, otherIp.status);
        assertTrue(otherIp.json().get("error_desc").toString().contains("IP"));

        String noUser = session("60001");
        // Clearing userId leaves a session without a user. An AJAX call that carries a valid CSRF
        // token then gets error_code 100 as JSON, not a redirect.
        SessionDAOFactory.getSessionDAO(noUser).setAttribute("userId", null);
        Response ajax = call("GET", "/form/getConfig.do", headers("Cookie", "KDSESSIONID=" + noUser, "x-requested-with", "XMLHttpRequest",
                "kdcsrftoken", SessionDAOFactory.getSessionDAO(noUser).getAttribute("kdCsrfToken")), null);
        assertEquals(100, ajax.json().get("error_code"), ajax.body);
    }

    @Test
    void withoutASessionPagesGoToLoginAndCallsGetTheirAnswer() throws Exception {
        // Login pages and the share-expired page are served without any session.
        Response login = call("GET", "/login.html", null, null);
        assertEquals(200, login.status);
        assertTrue(login.body.contains("sendMessage"));
        assertTrue(call("GET", "/login-mobile.html", null, null).body.contains("viewport"));
        assertTrue(call("GET", "/nocode/shareExpired.html", null, null).body.contains("shareExpired"));

        Response page = call("GET", INDEX, null, null);
        assertEquals(302, page.status);
        assertTrue(page.headers.get("Location").get(0).contains("login.html?redirect="));

        // The answer to an anonymous call depends on the request: an ajax header gives error_code
        // 2, a .do path under /api gives 1, and a SOAP call on /kws gets a soap:Fault body.
        assertEquals(2, call("GET", "/form/getConfig.do", headers("ajax", "true"), null).json().get("error_code"));
        assertEquals(1, call("GET", "/api/demo.do", null, null).json().get("error_code"));
        assertTrue(call("POST", "/kws/DemoService", headers("Content-Type", "text/xml"), "<x/>").body.contains("soap:Fault"));
    }

    @Test
    void logoutEndsTheSessionAndTellsTheOnlineMonitor() throws Exception {
        // Captures the online-user queue before creating a session, because session creation
        // appends a login message to it.
        List<String> queue = MQFactory.getMessages("bos", "svc_onlineuser_queue");
        int before = queue.size();
        String sessionId = session("60001");
        assertEquals(before + 1, queue.size());
        assertTrue(queue.get(before).contains("\"login\":true"));

        Response logout = call("GET", "/auth/logout.do", headers("Cookie", "KDSESSIONID=" + sessionId), null);
        assertEquals(302, logout.status);
        assertTrue(logout.headers.get("Location").get(0).endsWith("/login.html"));
        // Logout removes userId from the session and appends a logout message to the queue.
        assertNull(SessionDAOFactory.getSessionDAO(sessionId).getAttribute("userId"));
        assertTrue(queue.get(queue.size() - 1).contains("\"logout\":true"));

        // A relative redirect target is followed. An absolute URL to another host falls back to
        // login.html. A mobile User-Agent is sent to login-mobile.html.
        Response back = call("GET", "/auth/logout.do?redirect=index.html", headers("Cookie", "KDSESSIONID=" + session("60001")), null);
        assertTrue(back.headers.get("Location").get(0).endsWith("/index.html"));
        Response outside = call("GET", "/auth/logout.do?redirect=http://evil.example.com/", null, null);
        assertTrue(outside.headers.get("Location").get(0).endsWith("/login.html"));
        Response mobile = call("GET", "/auth/logout.do", headers("User-Agent", "Mozilla/5.0 (iPhone) Mobile"), null);
        assertNotNull(mobile.headers.get("Location"));
        assertTrue(mobile.headers.get("Location").get(0).contains("login-mobile.html"));
    }
}
