/*
 * Tests light-app ticket login through the web app and the Yunzhijia ticket service directly.
 * gateway() points the code at SIGN_IN's /yzj path and seeds user 71001, whose openid and mobile
 * match what ticket() registers. Tests then read session attributes through attribute(). Each test
 * that sets system properties clears or restores them in finally, so later tests see the default
 * settings and SIGN_IN's host.
 */
package kd.bos.login.yunzhijia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.apps.ThirdAppTestSupport;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyEnum;
import kd.bos.login.verfiy.VerifyResult;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.login.yzjprivate.lightapp.impl.YzjpcdLightAppLoginImpl;

/**
 * Light-app ticket login through LoginFilter against the Yunzhijia gateway stand-in, and the ticket service.
 */
class LightAppLoginTest extends ThirdAppTestSupport {

    /** Refuses the app number "blocked". */
    public static class AppNumberVerifier extends BaseVerifier {
        /**
         * Reads the app number from the VerifyEnum.APP_ID entry and refuses only "blocked". The
         * refusal message ends with the OPEN_ID value, for example "app not allowed for
         * open71001", and success carries a null message.
         */
        @Override
        public VerifyResult verify(Map<Object, String> system, Map<String, String[]> request, Account account) {
            boolean blocked = "blocked".equals(system.get(VerifyEnum.APP_ID));
            return new VerifyResult(!blocked, blocked ? "app not allowed for " + system.get(VerifyEnum.OPEN_ID) : null);
        }
    }

    @BeforeAll
    static void gateway() throws Exception {
        // The same app id and secret are registered with SIGN_IN and set as YZJAppID and
        // YZJAppSecret, so the code under test and SIGN_IN agree on the app.
        String host = SIGN_IN.getBaseUrl() + "/yzj";
        System.setProperty("YunZhiJiaAppHost", host);
        System.setProperty("YZJAppID", "yzjapp");
        System.setProperty("YZJAppSecret", "yzjsecret");
        SIGN_IN.registerApp("yzjapp", "yzjsecret");
        execute("MERGE INTO t_sec_user (fid, fusername, fphone, fopenid, fenable, fisforbidden) KEY (fid) VALUES "
                + "(71001, 'yzj71001', '13900071001', 'open71001', '1', '0')");
    }

    private static String ticket() {
        // Registers a new ticket on each call for user open71001, so no test reuses a spent
        // ticket.
        return SIGN_IN.register(user("openid", "open71001", "eid", "e1", "username", "yzj71001", "mobile", "13900071001"));
    }

    private static String location(Response response) {
        // Takes the first Location header; a response without one fails here rather than at the
        // assertion.
        return response.headers.get("Location").get(0);
    }

    @Test
    void aTicketLogsItsUserInAndTheTicketLeavesTheAddress() throws Exception {
        Response login = call("GET", "/mobile.html?appid=yzjapp&ticket=" + ticket(), null, null);
        assertEquals(302, login.status);
        // The session id is the cookie value after the "KDSESSIONID=" prefix, which attribute()
        // expects.
        String cookie = login.sessionCookie();
        String sessionId = cookie.substring("KDSESSIONID=".length());
        assertEquals("71001", attribute(sessionId, "userId"));
        assertEquals("mobile", attribute(sessionId, "client"));
        assertEquals("yzjapp", attribute(sessionId, "yzjAppId"));

        Response back = call("GET", location(login).replaceFirst("^http://[^/]+", ""), Collections.singletonMap("Cookie", cookie), null);
        assertEquals(302, back.status);
        // The second redirect keeps appid but has no ticket parameter; the trailing & is what
        // remains of the query.
        assertTrue(location(back).endsWith("/mobile.html?appid=yzjapp&"), location(back));

        // a public-account page logs in the same way
        String pubacc = call("GET", "/asimov/page.html?appid=yzjapp&ticket=" + ticket(), null, null).sessionCookie();
        assertEquals("71001", attribute(pubacc.substring("KDSESSIONID=".length()), "userId"));
    }

    @Test
    void verifiersMayVetoAndUnknownTicketsEndOnTheLoginPage() throws Exception {
        // Names the verifier class that login should load. It is cleared in finally so that no
        // other test is vetoed.
        System.setProperty("login_verfiers", AppNumberVerifier.class.getName());
        try {
            Response vetoed = call("GET", "/mobile.html?appid=yzjapp&appNumber=blocked&ticket=" + ticket(), null, null);
            assertTrue(vetoed.body.contains("alert(\"app not allowed for open71001\")"), vetoed.body);
            // A vetoed login answers with an alert page and creates no session.
            assertNull(vetoed.sessionCookie());
            String cookie = call("GET", "/mobile.html?appid=yzjapp&appNumber=ok&ticket=" + ticket(), null, null).sessionCookie();
            assertNotNull(cookie);
            // the light-app session's later requests for an app number are checked again
            System.setProperty("tenant01.login_app_number_enable", "true");
            Response again = call("GET", "/mobile.html?appNumber=blocked", Collections.singletonMap("Cookie", cookie), null);
            assertTrue(again.body.contains("alert(\"app not allowed for "), again.body);
        } finally {
            System.clearProperty("login_verfiers");
            System.clearProperty("tenant01.login_app_number_enable");
        }
        // Runs after the verifier is cleared, so "spent", which is not a registered ticket, is
        // sent to the login page with a redirect parameter.
        Response unknown = call("GET", "/mobile.html?appid=yzjapp&ticket=spent", null, null);
        assertTrue(location(unknown).contains("/login.html?redirect="), location(unknown));
    }

    @Test
    void privateDeploymentsFindTheUserByMobile() throws Exception {
        // Switches tenant01 to the private-cloud path, where the user is found by mobile
        // 13900071001.
        System.setProperty("tenant01.yzj_private_cloud", "true");
        try {
            Response login = call("GET", "/mobile.html?appid=yzjapp&ticket=" + ticket(), null, null);
            assertEquals(302, login.status);
            assertTrue(location(login).contains("/mobile.html?appid=yzjapp"), location(login));
            assertEquals("71001", attribute(login.sessionCookie().substring("KDSESSIONID=".length()), "userId"));

            // the redirect is all that is sent: no login page follows it
            Sent sent = new Sent();
            // Calls the private-cloud implementation directly; Sent records what is written to the
            // response.
            new YzjpcdLightAppLoginImpl().lightAppLogin(request("appid", "yzjapp"), response(sent), "tenant01", "yzjapp", ticket());
            // The expected redirect is fixed: index.html with accountId 100001 and the appid.
            assertEquals("http://localhost:8080/ierp/index.html?accountId=100001&appid=yzjapp", sent.redirect);
        } finally {
            System.clearProperty("tenant01.yzj_private_cloud");
        }
    }

    @Test
    void ticketServiceBuildsTheScanLinkAndResolvesTickets() throws Exception {
        // The scan link is SIGN_IN's /yzj host, then the qrconnet path, then the appid.
        assertEquals(SIGN_IN.getBaseUrl() + "/yzj/opencloud/openthird/qrconnet?appid=yzjapp", YunzhijiaTicketService.getQRCodeURL("tenant01"));
        assertEquals("open71001", YunzhijiaTicketService.getContextByTicket(ticket()).getOpenid());

        // the platform-user lookup reads the tenant settings named after it
        context(null, null);
        // Finds the first public method named get<word>User. getMethods returns methods in no
        // fixed order, so this relies on there being a single such method.
        Method lookup = Arrays.stream(YunzhijiaTicketService.class.getMethods()).filter(m -> m.getName().matches("get\\w+User")).findFirst().get();
        // Drops "get" (3 chars) and "User" (4 chars) from the name and lower-cases the rest:
        // getXyzUser gives "tenant01.xyz_user_yzj". The host, appId and appStr keys are then
        // appended.
        String prefix = "tenant01." + lookup.getName().substring(3, lookup.getName().length() - 4).toLowerCase() + "_user_yzj";
        System.setProperty(prefix + "host", SIGN_IN.getBaseUrl() + "/yzj");
        System.setProperty(prefix + "appId", "yzjapp");
        System.setProperty(prefix + "appStr", "yzjsecret");
        // invoke with a null target works because the lookup is static; its result is cast to
        // YunzhijiaAppContext.
        assertEquals("open71001", ((YunzhijiaAppContext) lookup.invoke(null, ticket())).getOpenid());

        // LoginFilter keeps a scanned ticket for the waiting QR token
        call("GET", "/index.html?token=qr71001&ticket=t71001", null, null);
        // The ticket is stored in the cache entry keyed by getType4YzjQR("qr71001"), which is
        // where the waiting QR token looks for it.
        assertEquals("t71001", CacheLoginData.getCache(CacheLoginData.getType4YzjQR("qr71001")).get("ticket"));

        // silentServer() supplies a host whose answers hold no usable data, so getContextByTicket
        // must throw a KDException.
        HttpServer silent = silentServer();
        try {
            System.setProperty("YunZhiJiaAppHost", "http://localhost:" + silent.getAddress().getPort());
            KDException empty = assertThrows(KDException.class, () -> YunzhijiaTicketService.getContextByTicket(ticket()));
            assertTrue(empty.getMessage().contains("无有效数据"), empty.getMessage());
        } finally {
            // Restores SIGN_IN's host and stops the silent server, so later tests can reach
            // SIGN_IN again.
            System.setProperty("YunZhiJiaAppHost", SIGN_IN.getBaseUrl() + "/yzj");
            silent.stop(0);
        }
    }
}
