/*
 * Checks the third-app login for DingTalk, WeCom, the WeChat official account, Feishu and WeLink
 * through ThirdAppsServiceImpl. Each test seeds the provider's plug-in or authenticator property,
 * its config row and a user, registers a code on the sign-in server, and passes the request to
 * assertSessionFor. That helper checks the session's user, app type, client and cookie, then
 * replays the request without the code and expects no session and no cookie. System properties
 * that choose authenticators are cleared after each test.
 */
package kd.bos.login.service.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.login.CacheLoginData;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;
import kd.bos.login.thirdauth.app.dingding.DDAuthticationEmail;
import kd.bos.login.thirdauth.app.tencent.WxgzhAuthtication;

/**
 * DingTalk, WeCom, the WeChat official account, Feishu and WeLink: a code the stand-in handed out for a known user opens a session for exactly
 * that user through ThirdAppsServiceImpl; the same request without a code opens none.
 */
class ThirdAppProvidersTest extends ThirdAppTestSupport {
    /**
     * JUnit creates a new test instance per method, so each test gets its own service.
     */
    private final ThirdAppsService service = new ThirdAppsServiceImpl();

    /**
     * Clearing these after each test keeps one test's authenticator choice or DingTalk lookup mode
     * out of the next.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("authtication.apps");
        System.clearProperty("dd_login_type");
    }

    /** Logs in with the request, checks the session is the user's, and that no code opens none. */
    private void assertSessionFor(long userId, String appType, String... params) {
        Sent sent = new Sent();
        String sessionId = service.thirdAppLogin(request(params), response(sent));
        // The session must hold the user id as a string, the app type from the request, and the
        // web client.
        assertEquals(String.valueOf(userId), attribute(sessionId, "userId"));
        assertEquals(appType, attribute(sessionId, "apptype"));
        assertEquals("web", attribute(sessionId, "client"));
        // The first cookie added must carry the session id.
        assertEquals(sessionId, sent.cookies.get(0).getValue());

        // The array is cloned so the caller's copy stays intact. Names sit at even indexes, so
        // renaming a code name to nocode removes the code while leaving every other parameter the
        // same.
        String[] withoutCode = params.clone();
        for (int i = 0; i < withoutCode.length; i += 2) {
            if ("code".equals(withoutCode[i])) {
                withoutCode[i] = "nocode";
            }
        }
        Sent none = new Sent();
        assertNull(service.thirdAppLogin(request(withoutCode), response(none)));
        assertTrue(none.cookies.isEmpty());
    }

    @Test
    void dingTalkCodeGivesTheUserOfItsMobileOrEmail() throws Exception {
        // imtype 2 switches on the DingTalk plug-in.
        plugin(31002, 2);
        execute("MERGE INTO bos_dd_config (id, appkey, appsecret, enable) KEY (id) VALUES (31012, 'ddkey', 'ddsecret', '1')");
        SIGN_IN.registerApp("ddkey", "ddsecret");
        addUser(30001, "13900030001", "dd1@example.com");
        String code = SIGN_IN.register(user("userid", "dd001", "mobile", "13900030001"));
        assertSessionFor(30001, "dd", "apptype", "dd", "appkey", "ddkey", "code", code);

        // In email mode the lookup uses orgEmail. The mobile given belongs to no seeded user, so
        // matching 30001 shows the email was used.
        System.setProperty("dd_login_type", "email");
        code = SIGN_IN.register(user("userid", "dd002", "orgEmail", "dd1@example.com", "mobile", "13900039999"));
        assertSessionFor(30001, "dd", "apptype", "dd", "appkey", "ddkey", "code", code);

        // the legacy email authenticator, named in authtication.apps alone
        execute("DELETE FROM bos_thirdapp_plugin WHERE imtype = 2");
        // With the plug-in row gone, only this property picks the authenticator, and it reads the
        // email field instead of orgEmail.
        System.setProperty("authtication.apps", DDAuthticationEmail.class.getName());
        code = SIGN_IN.register(user("userid", "dd003", "email", "dd1@example.com"));
        assertSessionFor(30001, "dd", "apptype", "dd", "appkey", "ddkey", "code", code);
    }

    @Test
    void weComCodeGivesTheUserOfItsMobileOrBinding() throws Exception {
        plugin(31003, 3);
        execute("MERGE INTO bos_wxqy_config (id, corpid, agentid, corpsecret, enable) KEY (id) VALUES (31013, 'wwcorp', '1000002', 'wxsecret', '1')",
                "MERGE INTO bas_immapping (id, userid, openid, imtype) KEY (id) VALUES (31023, 30003, 'wx003', 3)");
        SIGN_IN.registerApp("wwcorp", "wxsecret");
        addUser(30002, "13900030002", "wx2@example.com");
        addUser(30003, "13900030003", "wx3@example.com");
        // User 30002 is found by the mobile in the provider's answer.
        String code = SIGN_IN.register(user("userid", "wx002", "mobile", "13900030002"));
        assertSessionFor(30002, "wxqyh", "apptype", "wxqyh", "corpid", "wwcorp", "agentid", "1000002", "code", code);

        // This answer has no mobile, so 30003 is found only through the bas_immapping row binding
        // openid wx003 under imtype 3.
        code = SIGN_IN.register(user("userid", "wx003"));
        assertSessionFor(30003, "wxqyh", "apptype", "wxqyh", "corpid", "wwcorp", "agentid", "1000002", "code", code);
    }

    @Test
    void weChatOfficialAccountCodeGivesTheBoundUserAndKeepsAnUnboundOpenid() throws Exception {
        // The official account has no plug-in row, so the authenticator comes from this property.
        // The state value ends in the appid of the cts_wxgzh row.
        System.setProperty("authtication.apps", WxgzhAuthtication.class.getName());
        execute("MERGE INTO cts_wxgzh (id, appid, secret) KEY (id) VALUES (31014, 'wxapp', 'gzhsecret')",
                "MERGE INTO t_bas_immapping (fid, fuserid, fopenid, fimtypeid) KEY (fid) VALUES (31024, 30004, 'oGZH004', 1)");
        SIGN_IN.registerApp("wxapp", "gzhsecret");
        addUser(30004, "13900030004", "gzh4@example.com");
        String code = SIGN_IN.register(user("openid", "oGZH004"));
        assertSessionFor(30004, "wxgzh", "state", "wxgzh_split_wxapp", "code", code);

        String unbound = SIGN_IN.register(user("openid", "oGZH005"));
        // An openid with no mapping row gives no session. The openid is still cached under
        // wxgzhlogin, keyed by the code.
        assertNull(service.thirdAppLogin(request("state", "wxgzh_split_wxapp", "code", unbound), response(new Sent())));
        assertEquals("oGZH005", CacheLoginData.getAttribute("wxgzhlogin", unbound));
    }

    @Test
    void feishuCodeGivesTheUserOfItsMobile() throws Exception {
        plugin(31006, 6);
        execute("MERGE INTO bos_fly_book_config (id, appid, app_secret, enable) KEY (id) VALUES (31016, 'cli_fs', 'fssecret', '1')");
        SIGN_IN.registerApp("cli_fs", "fssecret");
        addUser(30005, "13900030005", "fs5@example.com");
        // The +86 prefix still resolves to the user stored with the bare number.
        String code = SIGN_IN.register(user("user_id", "fs005", "mobile", "+8613900030005"));
        assertSessionFor(30005, "feishu", "apptype", "feishu", "appid", "cli_fs", "code", code);
    }

    @Test
    void weLinkCodeGivesTheUserOfItsMobile() throws Exception {
        plugin(31004, 4);
        execute("MERGE INTO bos_welink_config (id, client_id, client_secret, enable) KEY (id) VALUES (31015, 'wlclient', 'wlsecret', '1')");
        SIGN_IN.registerApp("wlclient", "wlsecret");
        addUser(30006, "13900030006", "wl6@example.com");
        // The +86- prefix also resolves to the user stored with the bare number.
        String code = SIGN_IN.register(user("userId", "wl006", "mobileNumber", "+86-13900030006"));
        assertSessionFor(30006, "welink", "apptype", "welink", "client_id", "wlclient", "code", code);
        // An app type that no provider claims is not handled.
        assertFalse(service.isNeedThirdAppHandle(request("apptype", "none")));
    }
}
