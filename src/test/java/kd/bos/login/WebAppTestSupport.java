/*
 * Integration-test base: starts the web app once per JVM in an embedded Jetty on a free port and
 * leaves it running for every test class of the run. Subclasses get helpers to run SQL on the test
 * account's database, build a fake servlet request, bind a RequestContext, and make raw HTTP
 * calls. call builds its URLs on baseUrl, so it needs startServer to have run; execute, request
 * and context do not touch the server. call hands back a Response with status, body and headers,
 * from which json and sessionCookie read.
 */
package kd.bos.login;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;

/**
 * Runs the web app from src/main/webapp in an embedded Jetty and calls it over HTTP.
 */
public abstract class WebAppTestSupport {
    /**
     * The account id that execute and context use, and that SmsLoginTest posts as accountId.
     */
    protected static final String ACCOUNT_ID = "100001";
    private static Server server;
    protected static String baseUrl;

    @BeforeAll
    static void startServer() throws Exception {
        // server is static, so when each subclass's @BeforeAll runs, only the first call starts
        // Jetty and later calls return at once.
        if (server != null) {
            return;
        }
        // Port 0 lets Jetty pick a free port; the port actually bound is read back after start
        // into baseUrl.
        server = new Server(0);
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the web app and the tests use the same classes, and so
        // the same static state, such as the records LogServiceImpl.getRecords returns.
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void keepServer() {
        // one server for all test classes of the run
    }

    protected static void execute(String... statements) throws SQLException {
        // All statements run in order on one connection to the tenant database of account 100001.
        // The first failing statement throws, and the ones after it are skipped.
        Account account = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    /**
     * A request as the servlet container hands it on: parameters, headers and the peer address.
     */
    protected static HttpServletRequest request(Map<String, String> params, Map<String, String> headers) {
        // The proxy answers only getParameter, getHeader and getRemoteAddr. Every other method
        // returns null, and a method with a primitive return type, such as getContentLength, then
        // throws NullPointerException.
        return (HttpServletRequest) Proxy.newProxyInstance(WebAppTestSupport.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            return params.get((String) args[0]);
                        case "getHeader":
                            return headers.get((String) args[0]);
                        case "getRemoteAddr":
                            return "127.0.0.1";
                        default:
                            return null;
                    }
                });
    }

    /**
     * Binds a request context for the account 100001 and that session to the thread.
     */
    protected static void context(String sessionId, String userId) {
        // Replaces whatever context the thread had with one for tenant01, the given session and
        // the given user.
        RequestContext ctx = new RequestContext();
        ctx.setAccountId(ACCOUNT_ID);
        ctx.setTenantId("tenant01");
        ctx.setGlobalSessionId(sessionId);
        ctx.setUserId(userId);
        RequestContext.set(ctx);
    }

    protected static Response call(String method, String path, Map<String, String> headers, String body) throws IOException {
        // A path starting with http is used as is; any other path, such as /auth/logout.do, is
        // appended to baseUrl.
        HttpURLConnection conn = (HttpURLConnection) new URL(path.startsWith("http") ? path : baseUrl + path).openConnection();
        conn.setRequestMethod(method);
        // Redirects are not followed, so a test sees the 3xx status and its Location header
        // itself.
        conn.setInstanceFollowRedirects(false);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        if (body != null) {
            conn.setDoOutput(true);
            // A body sent without a Content-Type header goes as application/json.
            if (headers == null || !headers.containsKey("Content-Type")) {
                conn.setRequestProperty("Content-Type", "application/json");
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // Status 400 and above read the error stream, which can be null; the body is then empty.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            // Reading stops when read returns -1 at the end of the stream, and also on 0.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
        }
        return new Response(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8), conn.getHeaderFields());
    }

    protected static final class Response {
        public final int status;
        public final String body;
        public final Map<String, java.util.List<String>> headers;

        Response(int status, String body, Map<String, java.util.List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public Map<String, Object> json() {
            return JSON.parseObject(body);
        }

        /**
         * The session cookie this answer sets, as a Cookie header value; null when it sets none.
         */
        public String sessionCookie() {
            // Skips Set-Cookie values that clear the session, such as "KDSESSIONID=; Max-Age=0".
            // It returns the first one that sets it, cut to "KDSESSIONID=value".
            for (String cookie : headers.getOrDefault("Set-Cookie", java.util.Collections.emptyList())) {
                if (cookie.startsWith("KDSESSIONID=") && !cookie.startsWith("KDSESSIONID=;")) {
                    return cookie.split(";")[0];
                }
            }
            return null;
        }
    }
}
