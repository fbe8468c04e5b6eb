/*
 * Runs LoginFilter with tenant01.old_login_filter_do set to "1" for the whole class, so requests
 * pass through the handler chain, and clears that property afterwards. The class builds on
 * ThirdAppTestSupport for the SIGN_IN server, addUser, user and attribute. One test logs in the
 * shared developer user with a developer code and finds the new session id in the
 * appcache.cloudDeveloper cache under that code. The other checks which portal a logged-in user is
 * redirected to, given the bos_svc_new_portal switch and the user's bos_portal_setting row.
 */
package kd.bos.login.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.apps.ThirdAppTestSupport;
import kd.bos.login.utils.SessionUtils;

/**
 * With old_login_filter_do set, LoginFilter hands requests to the handler chain of NewLoginFilter.
 */
class LoginHandlerChainTest extends ThirdAppTestSupport {

    @BeforeAll
    static void chain() {
        System.setProperty("tenant01.old_login_filter_do", "1");
    }

    @AfterAll
    static void noChain() {
        System.clearProperty("tenant01.old_login_filter_do");
        // bos_svc_new_portal is set inside a test, so it is cleared here as well.
        System.clearProperty("bos_svc_new_portal");
    }

    /**
     * Returns the session id stored under a developer code in the distributed cache, or null when
     * no login wrote one.
     */
    private static Object developerSession(String developerCode) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("appcache.cloudDeveloper", null).get(developerCode);
    }

    /**
     * Creates a WEB session for the user and wraps it as a Cookie header map for call.
     */
    private static Map<String, String> cookie(long userId) {
        Map<String, String> user = new HashMap<>();
        user.put("fid", String.valueOf(userId));
        String sessionId = SessionUtils.createNewSession4WS(AccountUtils.getCorrectAccount(ACCOUNT_ID, null), Lang.zh_CN, "127.0.0.1",
                user, LoginClientEnum.WEB, 600);
        return Collections.singletonMap("Cookie", "KDSESSIONID=" + sessionId);
    }

    @Test
    void developerCodeLogsInTheSharedDeveloperUser() throws Exception {
        addUser(70001, "13900070001", "dev70001@test.local");
        // Configures developer login: the mobile number that selects the shared developer user
        // 70001, client credentials that match the app registered with SIGN_IN, and the community
        // host pointed at the SIGN_IN server.
        System.setProperty("tenant01.login_cloud_developer_mobile", "13900070001");
        System.setProperty("cloud_developer_client_id", "devclient");
        System.setProperty("cloud_developer_client_str", "devsecret");
        System.setProperty("standin.host.developer-community.invalid", SIGN_IN.getBaseUrl() + "/community");
        SIGN_IN.registerApp("devclient", "devsecret");
        // register returns a code for a remote user with uid 880001. The login resolves that code
        // but signs in the local user found by the configured mobile, not by the remote mobile
        // 13700880001.
        String code = SIGN_IN.register(user("uid", 880001, "nickname", "dev", "mobile", "13700880001"));

        Response page = call("GET", "/?developerCode=dc70001&code=" + code, null, null);
        assertEquals(200, page.status);
        assertTrue(page.body.contains("Login successful"), page.body);
        // The session records the local userId, the remote uid as developer_uid, and
        // clouddeveloper as client.
        String sessionId = String.valueOf(developerSession("dc70001"));
        assertEquals("70001", attribute(sessionId, "userId"));
        assertEquals("880001", attribute(sessionId, "developer_uid"));
        assertEquals("clouddeveloper", attribute(sessionId, "client"));

        // a blank code writes nothing and the request goes on
        Response blank = call("GET", "/index.html?developerCode=dc70002&code=", null, null);
        assertEquals(200, blank.status);
        assertFalse(blank.body.contains("Login successful"));
        assertNull(developerSession("dc70002"));
    }

    @Test
    void loggedInUsersGoToThePortalTheSwitchAndTheirSettingChoose() throws Exception {
        // Deleting first lets reruns insert cleanly. User 70011 has newportal '1' and user 70012
        // has '0'.
        execute("DELETE FROM bos_portal_setting WHERE userid IN (70011, 70012)",
                "INSERT INTO bos_portal_setting (userid, newportal) VALUES (70011, '1')",
                "INSERT INTO bos_portal_setting (userid, newportal) VALUES (70012, '0')");
        System.setProperty("bos_svc_new_portal", "true");
        // With the switch on, user 70011 is redirected to formId=home_page, and the lang parameter
        // is kept. The home_page request itself is then served.
        Response toNew = call("GET", "/index.html?lang=en", cookie(70011), null);
        assertEquals(302, toNew.status);
        assertTrue(toNew.headers.get("Location").get(0).endsWith("/?formId=home_page&lang=en"), toNew.headers.toString());
        assertEquals(200, call("GET", "/index.html?formId=home_page", cookie(70011), null).status);
        // User 70012's setting of '0' sends them to pc_main_console even though the switch is on.
        Response toOld = call("GET", "/", cookie(70012), null);
        assertTrue(toOld.headers.get("Location").get(0).endsWith("/?formId=pc_main_console"));

        // the switch off sends everyone to the old portal; without a session the chain leaves the request alone
        System.setProperty("bos_svc_new_portal", "false");
        assertTrue(call("GET", "/", cookie(70011), null).headers.get("Location").get(0).endsWith("/?formId=pc_main_console"));
        assertEquals(200, call("GET", "/index.html", null, null).status);
    }
}
