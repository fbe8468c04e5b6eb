/*
 * Drives a full GET of the index page through the web application with a DingTalk code. It enables
 * the DingTalk plug-in and config, registers the app and a user on the sign-in server, then
 * expects a 200 whose session cookie names a session belonging to user 32001.
 */
package kd.bos.login.service.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/**
 * Third-party app login through LoginFilter: a request from inside DingTalk with its code logs the user in and goes on.
 */
class ThirdAppFilterTest extends ThirdAppTestSupport {

    @Test
    void dingTalkRequestOpensTheIndexWithTheUsersCookie() throws Exception {
        plugin(32002, 2);
        execute("MERGE INTO bos_dd_config (id, appkey, appsecret, enable) KEY (id) VALUES (32012, 'ddfilter', 'ddsecret', '1')");
        SIGN_IN.registerApp("ddfilter", "ddsecret");
        addUser(32001, "13900032001", "ddf@example.com");
        // The code resolves to the platform user whose phone matches this mobile.
        String code = SIGN_IN.register(user("userid", "ddf01", "mobile", "13900032001"));
        Response index = call("GET", "/index.html?formId=pc_main_console&apptype=dd&appkey=ddfilter&code=" + code, null, null);
        assertEquals(200, index.status, index.body);
        String cookie = index.sessionCookie();
        assertNotNull(cookie);
        // The cookie is formatted KDSESSIONID=<id>, so stripping the prefix leaves the session id.
        assertEquals("32001", attribute(cookie.substring("KDSESSIONID=".length()), "userId"));
    }
}
