/*
 * Drives LoginFilter over HTTP through the call helper of WebAppTestSupport and checks the ways a
 * request is let in without a cookie session: open-API tokens, one-time access links and kdtoken
 * parameters, guest forms and guest links, share links, editor save callbacks and third-app route
 * schemes. The @BeforeAll step seeds user 61001, two share rows and a route from src61 to dest61
 * for app61. Sessions and header maps come from the static helpers of LoginFilterTest. Tests that
 * set a system property clear it in a finally block, so later tests see the default configuration.
 */
package kd.bos.login.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.login.service.impl.LoginUserServiceImpl;
import kd.bos.login.utils.GuestURLUtils;

/**
 * Open-API authorization, one-time links, guests, share links, editor
 * callbacks and routing through LoginFilter.
 */
class LoginFilterLinksTest extends WebAppTestSupport {
    /**
     * Default portal page; access links and kdtoken calls wrap it, so the filter has a form to
     * open once the session is restored.
     */
    private static final String INDEX = "/index.html?formId=pc_main_console";

    @BeforeAll
    static void data() throws Exception {
        // MERGE ... KEY lets reruns reuse ids without duplicate-key failures. s-open expires one
        // day after now and s-old one day before, which gives the share test one live link and one
        // expired link.
        execute("MERGE INTO t_sec_user (fid, fusername, fenable) KEY (fid) VALUES (61001, 'linkuser', '1')",
                "MERGE INTO nocode_share (id, userid, enable, expiretime) KEY (id) VALUES "
                        + "('s-open', 61001, '1', DATEADD('DAY', 1, CURRENT_TIMESTAMP)), ('s-old', 61001, '1', DATEADD('DAY', -1, CURRENT_TIMESTAMP))",
                "INSERT INTO third_app_route_schemes (thirdappid, enable, sourceform, destform) VALUES ('app61', '1', 'src61', 'dest61')");
    }

    /**
     * Builds the Cookie header value that carries a session id as KDSESSIONID.
     */
    private static String cookie(String sessionId) {
        return "KDSESSIONID=" + sessionId;
    }

    @Test
    void openApiCallsWithTheirOwnCredentialsAreAuthorized() throws Exception {
        // The session id itself serves as the API token. A live id in X-Api-Token resolves to user
        // 61001, an unknown value gets 401, and a /kapi/v3 call with no credentials also gets 401.
        String sessionId = LoginFilterTest.session("61001");
        Response api = call("GET", "/kapi/app/demo", LoginFilterTest.headers("X-Api-Token", sessionId), null);
        assertEquals("61001", api.json().get("userId"), api.body);
        assertEquals(401, call("GET", "/kapi/app/demo", LoginFilterTest.headers("X-Api-Token", "none"), null).status);
        assertEquals(401, call("GET", "/kapi/v3/demo", null, null).status);
    }

    @Test
    void accessLinksOpenTheIssuersSessionOnce() throws Exception {
        String sessionId = LoginFilterTest.session("61001");
        context(sessionId, "61001");
        BuildSecureUrlParam param = new BuildSecureUrlParam();
        param.setUrl(INDEX);
        // buildSecureAccessUrl takes its issuer from the current request context, so context()
        // must first bind the session and user.
        String link = new LoginUserServiceImpl().buildSecureAccessUrl(param);
        Response first = call("GET", link, null, null);
        assertEquals(200, first.status, first.body);
        assertEquals("KDSESSIONID=" + sessionId, first.sessionCookie());
        // Calling the same link a second time is redirected instead of opening the session, so the
        // link is consumed on its first use.
        assertEquals(302, call("GET", link, null, null).status);

        // The session id, encrypted with Encrypters and URL-encoded into kdtoken, also restores
        // that session. A kdedcba value that cannot be read gets the plain error text shown as the
        // body.
        Response encrypted = call("GET", INDEX + "&kdtoken=" + URLEncoder.encode(Encrypters.encode(sessionId), "UTF-8"), null, null);
        assertEquals("KDSESSIONID=" + sessionId, encrypted.sessionCookie());
        assertEquals("无效的文件访问。", call("GET", INDEX + "&kdedcba=broken", null, null).body);
    }

    @Test
    void guestsOpenAllowedFormsAndGuestLinksOnlyWithTheirParameter() throws Exception {
        // guest.forms names the forms a visitor may open without logging in.
        System.setProperty("guest.forms", "guest_form");
        try {
            Response allowed = call("GET", "/index.html?formId=guest_form", null, null);
            assertEquals(200, allowed.status, allowed.body);
            Response denied = call("GET", "/index.html?formId=secret_form&x=1", null, null);
            assertEquals(302, denied.status);
            // The login redirect carries the original query URL-encoded, so formId=secret_form&x=1
            // appears as formId%3Dsecret_form%26x%3D1.
            assertTrue(denied.headers.get("Location").get(0).contains("formId%3Dsecret_form%26x%3D1"));
            // A permitted billFormId does not make a forbidden formId reachable.
            assertEquals(302, call("GET", "/index.html?formId=secret_form&billFormId=guest_form", null, null).status);
            assertEquals(200, call("GET", "/index.html?formId=guest_form&kd_auth_code=used", null, null).status);

            // context(null, null) clears any session, so the guest link is built without an
            // issuing user.
            context(null, null);
            String link = new LoginUserServiceImpl().buildSecureGuestUrl("/form/open.do", "billno", "B61");
            assertNull(call("GET", link, null, null).sessionCookie());
            // With the named parameter billno=B61 appended, the first call passes the filter and
            // ends at 404 because no handler serves /form/open.do. The identical second call is
            // redirected, so a guest link works only once.
            assertEquals(404, call("GET", link + "&billno=B61", null, null).status);
            assertEquals(302, call("GET", link + "&billno=B61", null, null).status);
            assertTrue(GuestURLUtils.getCommonAPIURLList().contains("/api/login/getUserLanguage.do"));

            // 61101 is a guest API from the start. 61102 only becomes one after the update below.
            execute("MERGE INTO t_open_api (fid, furl, fguest, fenable) KEY (fid) VALUES (61101, '/kapi/app/open61', '1', '1'), "
                    + "(61102, '/kapi/app/later61', '0', '1')");
            Account account = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);
            assertTrue(GuestURLUtils.getAPIURLListByAccount(account).contains("/kapi/app/open61"));
            execute("UPDATE t_open_api SET fguest = '1' WHERE fid = 61102");
            // addAPIURL is needed after changing fguest for the account's guest URL list to
            // include later61. An anonymous call to it then runs as user -1.
            GuestURLUtils.addAPIURL(61102, account);
            assertTrue(GuestURLUtils.getAPIURLListByAccount(account).contains("/kapi/app/later61"));
            assertEquals("-1", call("GET", "/kapi/app/later61", null, null).json().get("userId"));
            execute("UPDATE t_open_api SET fguest = '0' WHERE fid = 61102");
            // removeAPIURL mirrors addAPIURL once fguest is set back to '0'.
            GuestURLUtils.removeAPIURL(61102, account);
            assertFalse(GuestURLUtils.getAPIURLListByAccount(account).contains("/kapi/app/later61"));
        } finally {
            System.clearProperty("guest.forms");
        }
    }

    @Test
    void shareLinksEditorCallbacksAndRoutes() throws Exception {
        // The live share opens with a new session cookie. The expired share redirects to
        // nocode/shareExpired.html.
        Response share = call("GET", "/share/s-open", null, null);
        assertNotNull(share.sessionCookie(), share.body);
        Response expired = call("GET", "/share/s-old", null, null);
        assertTrue(expired.headers.get("Location").get(0).endsWith("/nocode/shareExpired.html"));

        assertEquals(302, call("POST", "/attachment/v3/3rd/file/save", null, "{}").status);
        System.setProperty("bos_fileserverconfig.wpsv3serveraddress", "127.0.0.1");
        try {
            assertEquals(404, call("POST", "/attachment/v3/3rd/file/save", null, "{}").status);
        } finally {
            System.clearProperty("bos_fileserverconfig.wpsv3serveraddress");
        }

        String sessionId = LoginFilterTest.session("61001");
        // The route scheme of app61 rewrites formId src61 to dest61 and keeps lightAppId in the
        // redirect.
        Response routed = call("GET", "/index.html?lightAppId=app61&formId=src61", Collections.singletonMap("Cookie", cookie(sessionId)), null);
        assertTrue(routed.headers.get("Location").get(0).contains("index.html?formId=dest61&lightAppId=app61"), routed.headers.toString());
        // /index.html without a formId is redirected to the default pc_main_console form.
        Response portal = call("GET", "/index.html", Collections.singletonMap("Cookie", cookie(sessionId)), null);
        assertTrue(portal.headers.get("Location").get(0).endsWith("?formId=pc_main_console"));
    }
}
