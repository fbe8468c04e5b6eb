/*
 * Drives the login filter's platform SSO step end to end over HTTP and also calls SSOAuth
 * directly, using ThirdAppTestSupport's call helper, the SIGN_IN server and one shared Account
 * object. Before each test the account gets the third-party source type and third_sso_auth_config
 * is emptied. Each test then inserts the config row its plug-in needs and names that plug-in on
 * the account. After each test both account settings are cleared, so later tests start from a
 * plain account. Small helpers turn a 302 into its Location, a KDSESSIONID cookie into that
 * session's userId, and a Set-Cookie header into the JSESSIONID a follow-up request must carry.
 */
package kd.bos.login.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.service.apps.ThirdAppTestSupport;
import kd.bos.login.sso.SSOAuthResult.SSOSessionType;
import kd.bos.standin.SignInServer;

/**
 * The platform SSO step of LoginFilter, with the Azure AD and the other-instance plug-ins
 * against the sign-in stand-in.
 */
class SSOLoginTest extends ThirdAppTestSupport {
    /**
     * Fetched once for the class; each test changes its source types and SSO plug-in, and the
     * hooks below put them back.
     */
    private static final Account ACCOUNT = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);

    @BeforeEach
    void ssoAccount() throws Exception {
        // The third-party source type switches SSO on for this account; the last test shows
        // retryAuth doing nothing once it is cleared.
        ACCOUNT.setAllSourceTypes("ThridParty");
        // The tests insert rows with fixed ids 1 to 3, so rows left by an earlier test would
        // collide or be picked up.
        execute("DELETE FROM third_sso_auth_config");
    }

    @AfterEach
    void plainAccount() {
        // Resets both settings so later tests and classes see an account without SSO.
        ACCOUNT.setAllSourceTypes(null);
        ACCOUNT.setSsoPlugin(null);
    }

    private static String location(Response response) {
        // Fails with the body shown unless the answer is a redirect, then returns the first
        // Location value.
        assertEquals(302, response.status, response.body);
        return response.headers.get("Location").get(0);
    }

    private static String sessionUser(Response response) {
        // Drops the "KDSESSIONID=" prefix to get the session id, so the answer must carry that
        // cookie.
        return attribute(response.sessionCookie().substring("KDSESSIONID=".length()), "userId");
    }

    /** The browser of that answer: its HTTP session cookie. */
    private static Map<String, String> browser(Response response) {
        // Keeps only the name=value part of the first JSESSIONID cookie, e.g. "JSESSIONID=abc;
        // Path=/" becomes "JSESSIONID=abc"; with none, an empty Cookie header is sent, as from a
        // new browser.
        return Collections.singletonMap("Cookie", response.headers.getOrDefault("Set-Cookie", Collections.emptyList()).stream()
                .filter(c -> c.startsWith("JSESSIONID=")).map(c -> c.split(";")[0]).findFirst().orElse(""));
    }

    @Test
    void azureAdSignsTheBrowserInAsTheUserOfItsMobile() throws Exception {
        // Routes the login and Graph hosts the plug-in calls to the /azure path of SIGN_IN.
        System.setProperty("standin.host.login.microsoftonline.com", SIGN_IN.getBaseUrl() + "/azure");
        System.setProperty("standin.host.graph.microsoft.com", SIGN_IN.getBaseUrl() + "/azure");
        SIGN_IN.registerApp("azureapp", "azuresecret");
        // The directory id 'dir1' and the app id reappear in the authorize URL asserted below.
        execute("INSERT INTO third_sso_auth_config (id, appid, accountid, ssoplugin, url, appsecret, userflag) VALUES (1, 'azureapp', "
                + "'dir1', 'kd.bos.login.sso.MicroAzureADSSOAuth', '" + SIGN_IN.getBaseUrl() + "/azure/', 'azuresecret', '1')");
        addUser(72001, "13900072001", "az72001@test.local");
        // Only the phone matches user 72001, since the mail differs, and the login resolves to
        // 72001.
        SIGN_IN.register(user("userid", "az72001", "mobilePhone", "13900072001", "mail", "other@test.local"));
        ACCOUNT.setSsoPlugin(MicroAzureADSSOAuth.class.getName());

        // A first visit without a session is redirected to the directory's authorize endpoint,
        // with the app id as client_id.
        Response start = call("GET", "/index.html", null, null);
        String authorize = location(start);
        assertTrue(authorize.startsWith(SIGN_IN.getBaseUrl() + "/azure/dir1/oauth2/v2.0/authorize?client_id=azureapp&response_type=code"),
                authorize);
        // Following the authorize URL makes SIGN_IN issue a code and send the browser back to the
        // app root.
        String back = location(call("GET", authorize, null, null));
        assertTrue(back.startsWith(baseUrl + "/?code="), back);
        // a code of a sign-in that this browser did not start (no state of its session) ends without a session
        assertNull(call("GET", "/?code=" + SIGN_IN.register(user("userid", "az72001", "mobilePhone", "13900072001")), browser(start), null)
                .sessionCookie());
        // The JSESSIONID of the first visit ties this return to the sign-in that visit started;
        // the ticket is the one the logout below names.
        Response login = call("GET", back + "&ticket=ST-72001", browser(start), null);
        assertEquals("72001", sessionUser(login));

        // CAS single sign-out of the ticket the login recorded; an unknown ticket removes nothing
        String sessionId = login.sessionCookie().substring("KDSESSIONID=".length());
        // The ticket to sign out goes into SessionIndex through %s.
        String logout = "<samlp:LogoutRequest><samlp:SessionIndex>%s</samlp:SessionIndex></samlp:LogoutRequest>";
        // An unknown ticket leaves the session of ST-72001 with its user; the next request, which
        // names that ticket, clears it.
        call("POST", "/index.html?accountId=" + ACCOUNT_ID + "&logoutRequest=" + String.format(logout, "ST-other"), null, "");
        assertEquals("72001", attribute(sessionId, "userId"));
        call("POST", "/index.html?accountId=" + ACCOUNT_ID + "&logoutRequest=" + String.format(logout, "ST-72001"), null, "");
        assertNull(attribute(sessionId, "userId"));

        // a return without a code ends without a session
        assertNull(call("GET", "/?code=", null, null).sessionCookie());
    }

    @Test
    void anotherInstanceSignsTheBrowserInAsTheUserOfItsFlag() throws Exception {
        // Row 2 points at SIGN_IN's /platform path with 'ssouser' as its third-party user field.
        SIGN_IN.registerApp("mtapp", "mtsecret");
        execute("INSERT INTO third_sso_auth_config (id, appid, accountid, ssoplugin, url, appsecret, thirduser, userflag) VALUES (2, "
                + "'mtapp', 'mt1', 'kd.bos.login.sso.MultiTenantSSOAuth', '" + SIGN_IN.getBaseUrl() + "/platform', 'mtsecret', 'ssouser', '2')");
        addUser(72011, "13900072011", "mt72011@test.local");
        // userName 'someone' matches no user here; only the email leads to user 72011.
        SIGN_IN.register(user("userid", "mt72011", "userName", "someone", "email", "mt72011@test.local"));
        ACCOUNT.setSsoPlugin(MultiTenantSSOAuth.class.getName());
        // Set for this test only and cleared in the outer finally, so later tests don't inherit
        // it.
        System.setProperty("domain.contextUrl", baseUrl);
        try {
            // The first visit goes to the platform login page, with a redirect parameter back to
            // this server.
            String loginPage = location(call("GET", "/index.html?lang=en", null, null));
            assertTrue(loginPage.startsWith(SIGN_IN.getBaseUrl() + "/platform/login.html?redirect="), loginPage);
            String back = location(call("GET", loginPage, null, null));
            // The return carries the app id, the config's third account id and a code; the second
            // sign-in below sends the same three parameters.
            assertTrue(back.contains("app_client_id=mtapp&thirdAccountId=mt1&response_code=code&code="), back);
            assertEquals("72011", sessionUser(call("GET", back, null, null)));

            // another app of another instance signs in with its own token
            SignInServer other = SignInServer.start(0);
            try {
                // A second server on a free port with its own app; row 3 points at it, so this
                // code is checked there and not at SIGN_IN.
                other.registerApp("mtapp2", "mtsecret2");
                execute("INSERT INTO third_sso_auth_config (id, appid, accountid, ssoplugin, url, appsecret, thirduser, userflag) VALUES (3, "
                        + "'mtapp2', 'mt2', 'kd.bos.login.sso.MultiTenantSSOAuth', '" + other.getBaseUrl() + "/platform', 'mtsecret2', 'ssouser', '2')");
                String code = other.register(user("userid", "mt72011", "email", "mt72011@test.local"));
                assertEquals("72011", sessionUser(call("GET", "/index.html?app_client_id=mtapp2&thirdAccountId=mt2&code=" + code, null, null)));
            } finally {
                // Stopped even when an assertion fails.
                other.stop();
            }
        } finally {
            System.clearProperty("domain.contextUrl");
        }
    }

    /**
     * Builds an SSOAuth over a request of the given name-value pairs and a response that records
     * its redirect in sent.
     */
    private static SSOAuth sso(Sent sent, String... params) {
        return new SSOAuth(request(params), response(sent));
    }

    @Test
    void sessionsOfAnotherUserAreResetAndSsoErrorsAreTheirOwn() throws Exception {
        addUser(72021, "13900072021", "r72021@test.local");
        addUser(72022, "13900072022", "r72022@test.local");
        // MobileSSO finds the user from the ssomobile parameter; auth on a fresh request returns
        // SET with a new session of user 72021.
        ACCOUNT.setSsoPlugin(MobileSSO.class.getName());
        SSOAuthResult set = sso(new Sent(), "ssomobile", "13900072021").auth();
        assertEquals(SSOSessionType.SET, set.getType());
        String sessionId = set.getSessionId();
        assertEquals("72021", attribute(sessionId, "userId"));

        // retryAuth on an existing session: the same user leaves it alone, another user asks for
        // RESET, and a request with no parameter leaves it alone.
        assertEquals(SSOSessionType.DONOTHING, sso(new Sent(), "ssomobile", "13900072021").retryAuth(sessionId).getType());
        assertEquals(SSOSessionType.RESET, sso(new Sent(), "ssomobile", "13900072022").retryAuth(sessionId).getType());
        assertEquals(SSOSessionType.DONOTHING, sso(new Sent()).retryAuth(sessionId).getType());
        // The same Sent is passed to auth and then to showLoginPage, and the provider redirect
        // asserted below is the one it ends up holding.
        Sent toProvider = new Sent();
        assertEquals(SSOSessionType.DONOTHING, sso(toProvider).auth().getType());
        new LoginManage().showLoginPage(request(), response(toProvider), "index.html");
        assertEquals("provider-login?back=http://localhost:8080/ierp/auth/callbackTrdSSO.do?tenantNo=tenant01&sandboxNo=" + ACCOUNT_ID,
                toProvider.redirect);

        // An unknown phone and a plug-in class that can't be loaded both throw KDException with an
        // error code SSOErrorCode recognises.
        KDException unknownUser = assertThrows(KDException.class, () -> sso(new Sent(), "ssomobile", "13900079999").auth());
        assertTrue(SSOErrorCode.match(unknownUser.getErrorCode()));
        ACCOUNT.setSsoPlugin("no.such.Plugin");
        assertTrue(SSOErrorCode.match(assertThrows(KDException.class, () -> sso(new Sent()).auth()).getErrorCode()));
        // Without the third-party source type, retryAuth does nothing even for another user's
        // phone.
        ACCOUNT.setAllSourceTypes(null);
        assertEquals(SSOSessionType.DONOTHING, sso(new Sent(), "ssomobile", "13900072022").retryAuth(sessionId).getType());
    }
}
