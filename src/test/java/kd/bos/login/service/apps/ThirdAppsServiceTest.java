/*
 * Calls ThirdAppsServiceImpl directly, as another module would. Before each test it seeds a
 * DingTalk app, its config and user 30010, and sets a request context for the test account; after
 * each test it clears the context. Tests resolve users from DingTalk codes, open sessions from
 * user info or a user id, fall back to a configured SSO plug-in, and send unmatched users to the
 * mobile login page. They also check that an extension named by a property receives those users'
 * later logins, that API logins are not reused, that JS-SDK signatures match a SHA-1 recomputed
 * here, and the errors for bad requests.
 */
package kd.bos.login.service.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;
import kd.bos.login.service.session.ApiSessionReusingManager;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.app.ThirdAppAuthStrategy;
import kd.bos.login.thirdauth.app.dingding.DDAuthticationPublic;
import kd.bos.login.thirdauth.app.feishu.FeiShuAuthStrategy;
import kd.bos.login.thirdauth.app.tencent.WxgzhAuthtication;
import kd.bos.login.thirdauth.app.tencent.WxqyhAuthStrategy;
import kd.bos.login.thirdauth.app.tencent.WxqyhAuthtication;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ThirdAppsService as another module calls it, API session reuse, JS-SDK signatures, then the
 * checked errors.
 */
class ThirdAppsServiceTest extends ThirdAppTestSupport {
    /**
     * Resolved once at class initialization, for the test account.
     */
    private static final Account ACCOUNT = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);
    private final ThirdAppsService service = new ThirdAppsServiceImpl();

    /** An extension that answers with what it was given. */
    public static class EchoExt implements ThirdAppsServiceExt {
        @Override
        public boolean hasLoginThirdAppPlugin() {
            return true;
        }

        @Override
        public Map<String, Object> afterLoginApps(Long userId, String apptype, String entryRole) {
            Map<String, Object> result = new HashMap<>();
            result.put("userId", userId);
            result.put("apptype", apptype);
            result.put("entryRole", entryRole);
            return result;
        }
    }

    @BeforeEach
    void dingTalkApp() throws Exception {
        plugin(32002, 2);
        execute("MERGE INTO bos_dd_config (id, appkey, appsecret, enable) KEY (id) VALUES (32012, 'ddapp', 'ddappsecret', '1')");
        SIGN_IN.registerApp("ddapp", "ddappsecret");
        addUser(30010, "13900030010", "dd10@example.com");
        RequestContext ctx = new RequestContext();
        ctx.setAccountId(ACCOUNT_ID);
        // The thread's context is set to the test account; clear() resets it to null so no later
        // test inherits it.
        RequestContext.set(ctx);
    }

    @AfterEach
    void clear() {
        System.clearProperty("thirdapp_ext_plugin");
        RequestContext.set(null);
    }

    private String ddCode(String mobile) {
        // Each call registers a new code; the mobile decides the platform user.
        return SIGN_IN.register(user("userid", "dd" + mobile, "mobile", mobile));
    }

    @Test
    void serviceFindsTheUserAndOpensSessionsForIt() throws Exception {
        assertTrue(service.isNeedThirdAppHandle(request("apptype", "dd")));
        // Each call gets its own code from ddCode, so no code is used twice.
        assertEquals("30010", service.getThirdAppUserId(request("apptype", "dd", "appkey", "ddapp", "code", ddCode("13900030010"))));

        Map<String, String> user = service.getThirdAppUserInfo(request("apptype", "dd", "appkey", "ddapp", "code", ddCode("13900030010")));
        assertEquals("30010", user.get("fid"));
        assertEquals("dd", user.get("appType"));
        // The request is empty here, so the app type dd comes from the user map's appType.
        String sessionId = service.getThirdSessionId(request(), response(new Sent()), user);
        assertEquals("30010", attribute(sessionId, "userId"));
        assertEquals("dd", attribute(sessionId, "apptype"));

        Sent sent = new Sent();
        // With a bare user id, apptype and entryRole are read from the request, and entryRole 1 is
        // stored as thirdAppTypeID.
        sessionId = service.getThirdSessionId(request("apptype", "wxqyh", "entryRole", "1"), response(sent), "30010");
        assertEquals("30010", attribute(sessionId, "userId"));
        assertEquals("wxqyh", attribute(sessionId, "apptype"));
        assertEquals("1", attribute(sessionId, "thirdAppTypeID"));
        assertEquals(sessionId, sent.cookies.get(0).getValue());
        // An empty user id gives null instead of a session.
        assertNull(service.getThirdSessionId(request("apptype", "dd"), response(new Sent()), ""));

        // no authenticator claims it: the SSO plug-in configured for the client does
        execute("MERGE INTO third_sso_auth_config (id, appid, ssoplugin, enable) KEY (id) VALUES (32020, 'ssoclient', '"
                + MobileSSO.class.getName() + "', '1')");
        // No app type is given, so the SSO config row for app_client_id supplies MobileSSO, and
        // the session's apptype becomes sso_auth.
        HttpServletRequest sso = request("app_client_id", "ssoclient", "ssomobile", "13900030010");
        assertTrue(service.isNeedThirdAppHandle(sso));
        sessionId = service.thirdAppLogin(sso, response(new Sent()));
        assertEquals("30010", attribute(sessionId, "userId"));
        assertEquals("sso_auth", attribute(sessionId, "apptype"));
        // A mobile with no platform user gives null here, whereas the DingTalk path in
        // checkedErrors throws.
        assertNull(service.thirdAppLogin(request("app_client_id", "ssoclient", "ssomobile", "13900039997"), response(new Sent())));
    }

    @Test
    void unmatchedUsersAreSentToTheLoginPageAndTheExtensionFollowsTheirLogin() throws Exception {
        // The way back is the current request URL with hideDataCenter=1 added; the target is the
        // mobile login page carrying that URL encoded as redirect.
        String back = "http://localhost:8080/ierp/index.html?accountId=" + ACCOUNT_ID + "&apptype=dd&entryRole=1&hideDataCenter=1";
        String target = "http://localhost:8080/ierp/login-mobile.html?redirect=" + URLEncoder.encode(back, "UTF-8");
        Sent page = new Sent();
        service.toSendLogin(request("apptype", "dd", "entryRole", "1"), response(page));
        // With no extension configured, the service writes a page containing the target, with &
        // written as &amp;, instead of redirecting, and checkExtPlugin returns null.
        assertTrue(page.page.toString().contains(target.replace("&", "&amp;")), page.page.toString());
        assertNull(service.checkExtPlugin(request("redirect", back), 30010L));

        System.setProperty("thirdapp_ext_plugin", EchoExt.class.getName());
        Sent redirect = new Sent();
        // With the extension named, the service redirects to the target directly.
        service.toSendLogin(request("apptype", "dd", "entryRole", "1"), response(redirect));
        assertEquals(target, redirect.redirect);
        // The extension receives the user id together with the apptype and entryRole taken from
        // the redirect's query; a redirect without them gives null.
        Map<String, Object> after = service.checkExtPlugin(request("redirect", back), 30010L);
        assertEquals(30010L, after.get("userId"));
        assertEquals("dd", after.get("apptype"));
        assertEquals("1", after.get("entryRole"));
        assertNull(service.checkExtPlugin(request("redirect", "http://localhost:8080/ierp/index.html"), 30010L));
    }

    @Test
    void apiSessionsAreNotRecordedSoNoneIsReused() {
        Map<String, String> post = new HashMap<>();
        post.put("appId", "apiapp");
        post.put("appSecuret", "apisecret");
        post.put("user", "13900030010");
        // The API parameters ride along on an ordinary code login, which still opens a session for
        // 30010.
        String sessionId = service.thirdAppLogin(request("apptype", "dd", "appkey", "ddapp", "code", ddCode("13900030010"),
                "appId", "apiapp", "appSecuret", "apisecret", "user", "13900030010"), response(new Sent()));
        assertEquals("30010", attribute(sessionId, "userId"));

        SessionParams params = new SessionParams();
        params.setIP("127.0.0.1");
        params.setTimeOut(600);
        ApiSessionReusingManager reusing = new ApiSessionReusingManager();
        // Nothing is found to reuse, either for the same post map or for an empty one.
        assertFalse(reusing.tryReusingSession(post, params, ACCOUNT).isPresent());
        assertFalse(reusing.tryReusingSession(Collections.emptyMap(), params, ACCOUNT).isPresent());
    }

    private static void assertSigned(ThirdAppAuthStrategy strategy, ThirdAuthApp app, String ticket) throws Exception {
        // The server hands out this ticket, so the expected signature can be rebuilt here.
        SIGN_IN.setJsapiTicket(ticket);
        List<AuthSignatureResult> results = strategy.getJsSignatureList(ACCOUNT, app);
        assertEquals(1, results.size());
        AuthSignatureResult result = results.get(0);
        // The string is the four keys in order, joined by &. It is hashed with SHA-1 and written
        // as lowercase hex, two digits per byte; for example, byte 0x0a becomes 0a.
        String text = "jsapi_ticket=" + ticket + "&noncestr=" + result.getNonce() + "&timestamp=" + result.getTimestamp()
                + "&url=" + app.getAccessUrl();
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sha1.append(String.format("%02x", b));
        }
        assertEquals(sha1.toString(), result.getSignature());
        assertEquals(16, result.getNonce().length());
        assertEquals(app.getLightAppId(), result.getAppId());
        assertEquals(app.getCorpId(), result.getEid());
        assertEquals("config", result.getConfigType());
    }

    @Test
    void lightAppPagesGetSignaturesOverTheirJsTickets() throws Exception {
        execute("MERGE INTO bos_fly_book_config (id, appid, app_secret, enable) KEY (id) VALUES (32016, 'cli_js', 'fsjs', '1')",
                "MERGE INTO cts_wxqyh (id, corpid, agentid, corpsecret) KEY (id) VALUES (32013, 'wwjs', '1000009', 'wxjs')");
        SIGN_IN.registerApp("cli_js", "fsjs");
        SIGN_IN.registerApp("wwjs", "wxjs");
        ThirdAuthApp app = new ThirdAuthApp();
        app.setLightAppId("cli_js");
        app.setCorpId("corp_js");
        app.setAccessUrl("http://localhost:8080/ierp/light.html?x=1");
        // Feishu finds its app through lightAppId cli_js, matching the bos_fly_book_config row.
        assertSigned(new FeiShuAuthStrategy(), app, "ticket-feishu");

        app.setLightAppId("light_wx");
        // WeCom finds its app through corpid wwjs and agent 1000009, matching the cts_wxqyh row.
        app.setCorpId("wwjs");
        app.setAgentId("1000009");
        assertSigned(new WxqyhAuthStrategy(), app, "ticket-wecom");

        // A lightAppId of only a space is rejected with the null message.
        app.setLightAppId(" ");
        assertEquals("lightAppId is null.", assertThrows(KDException.class,
                () -> new FeiShuAuthStrategy().getJsSignatureList(ACCOUNT, app)).getMessage());
    }

    @Test
    void checkedErrors() throws Exception {
        // an app request without a code: the authenticator's message and no session
        assertEquals("code is null", new DDAuthticationPublic().appAuthtication(request("apptype", "dd"), ACCOUNT).getErrorMessage());
        assertEquals("wxgzh login: code is blank !",
                new WxgzhAuthtication().appAuthtication(request("state", "wxgzh_split_wxapp"), ACCOUNT).getErrorMessage());
        Sent none = new Sent();
        // Through the service, a missing code gives null and no cookie instead of an exception.
        assertNull(service.thirdAppLogin(request("apptype", "dd", "appkey", "ddapp"), response(none)));
        assertTrue(none.cookies.isEmpty());

        // a code for a user the platform lacks, or has disabled: account not available
        execute("MERGE INTO t_sec_user (fid, fphone, fenable) KEY (fid) VALUES (30011, '13900030011', '0')");
        for (String mobile : new String[]{"13900039998", "13900030011"}) {
            KDException e = assertThrows(KDException.class, () -> service.thirdAppLogin(
                    request("apptype", "dd", "appkey", "ddapp", "code", ddCode(mobile)), response(new Sent())));
            assertTrue(e.getMessage().startsWith("该账号不可用"), e.getMessage());
        }

        // WeCom without agentid: its message, kept in the third-app log
        String message = new WxqyhAuthtication().appAuthtication(request("apptype", "wxqyh", "corpid", "wwlog", "code", "c1"), ACCOUNT)
                .getErrorMessage();
        // The same message is also written to bos_thirdapp_log, keyed by corpid and resourceid.
        assertEquals("企业微信登录：agentid为空。", message);
        assertEquals(message, QueryServiceHelper.query("bos_thirdapp_log", "message", new QFilter[]{
                new QFilter("corpid", "=", "wwlog"), new QFilter("resourceid", "=", "WxqyErrorMsg_4")}).get(0).getString("message"));
    }
}
