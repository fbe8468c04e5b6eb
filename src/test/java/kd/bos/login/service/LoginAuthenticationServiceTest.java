/*
 * Exercises LoginAuthenticationServiceImpl in two ways. First, a ticket taken from a secure access
 * URL is exchanged at the v3 token endpoint for an access token and a refresh token, and the
 * refresh token is exchanged for a second access token. Second, redirect codes are issued only for
 * hosts registered in t_open_ssoip. The @BeforeAll step seeds user 53001, registers trusted_app
 * for app.example.com:8443 and creates one session. Tests that call the service bind that session
 * with context() first.
 */
package kd.bos.login.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.service.impl.LoginAuthenticationServiceImpl;
import kd.bos.login.utils.SessionUtils;

/**
 * Codes and tickets for trusted apps, and a ticket and its refresh token as v3 tokens.
 */
class LoginAuthenticationServiceTest extends WebAppTestSupport {
    private static final String TOKEN_URL = "/kapi/v3/oauth/access_token";
    private static String sessionId;

    @BeforeAll
    static void data() throws Exception {
        execute("MERGE INTO t_sec_user (fid, fnumber, fusername, fphone, fenable, fisforbidden) KEY (fid) "
                        + "VALUES (53001, 'T53001', 'ticketuser', '13900053001', '1', '0')",
                "INSERT INTO t_open_ssoip (fappnumber, fdomainip) VALUES ('trusted_app', 'app.example.com:8443')");
        Account account = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);
        Map<String, String> user = new HashMap<>();
        user.put("fid", "53001");
        sessionId = SessionUtils.createNewSession4WS(account, Lang.zh_CN, "127.0.0.1", user, LoginClientEnum.WEB, 600);
    }

    /**
     * Posts the body as JSON to the token endpoint, asserts the expected status and returns the
     * parsed answer.
     */
    private static Map<String, Object> grant(Map<String, Object> body, int status) throws Exception {
        Response resp = call("POST", TOKEN_URL, null, JSON.toJSONString(body));
        assertEquals(status, resp.status, resp.body);
        return resp.json();
    }

    /**
     * Sends the token as an access_token header to a /kapi/v3 path and returns the userId the
     * filter resolved from it.
     */
    private static Object userOf(String token) throws Exception {
        return call("GET", "/kapi/v3/demo/query", Collections.singletonMap("access_token", token), null).json().get("userId");
    }

    @Test
    void ticketBecomesATokenAndItsRefreshTokenASecondOne() throws Exception {
        context(sessionId, "53001");
        Map<String, Object> link = new LoginAuthenticationServiceImpl().buildSecureAccessUrl("http://app.example.com/land");
        String redirect = (String) link.get("redirectUri");
        // The ticket lies between "ticket=" and the first '&'; the +7 skips the seven characters
        // of "ticket=", so "...?ticket=abc&x=1" gives abc.
        String ticket = redirect.substring(redirect.indexOf("ticket=") + 7, redirect.indexOf('&'));

        Map<String, Object> body = new HashMap<>();
        body.put("grant_type", "authorization_ticket");
        body.put("ticket", ticket);
        body.put("accountId", ACCOUNT_ID);
        Map<String, Object> first = grant(body, 200);
        String refreshToken = (String) first.get("refresh_token");
        // The refresh token is 32 characters long.
        assertEquals(32, refreshToken.length());
        assertEquals("53001", userOf((String) first.get("access_token")));

        Map<String, Object> refresh = new HashMap<>();
        refresh.put("grant_type", "refresh_token");
        refresh.put("refresh_token", refreshToken);
        refresh.put("accountId", ACCOUNT_ID);
        Map<String, Object> second = grant(refresh, 200);
        // The refresh grant returns a new access token for the same user but no further refresh
        // token.
        assertNull(second.get("refresh_token"));
        assertEquals("53001", userOf((String) second.get("access_token")));

        // Replaying either grant gets 400, so both the ticket and the refresh token work only
        // once.
        grant(refresh, 400);
        grant(body, 400);
    }

    @Test
    void grantFlowWithoutGrantTypeIsABadRequest() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("ticket", "anything");
        body.put("accountId", ACCOUNT_ID);
        // A body without grant_type gets 400, and error_message names the missing field.
        Map<String, Object> answer = grant(body, 400);
        assertTrue(((String) answer.get("error_message")).contains("grant_type"));
    }

    @Test
    void redirectCodesGoOnlyToTrustedHosts() {
        context(sessionId, "53001");
        LoginAuthenticationServiceImpl service = new LoginAuthenticationServiceImpl();
        Account account = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);

        // The redirect host and port match the registered app.example.com:8443, so a code is
        // appended. The +5 skips "code=", and LoginCacheService maps that code back to user 53001.
        Map<String, Object> ok = service.generateRedirectURL(request(params("https://app.example.com:8443/cb?x=1"),
                Collections.emptyMap()), account, sessionId);
        String redirectUri = (String) ok.get("redirectUri");
        assertNotNull(redirectUri, ok.toString());
        String code = redirectUri.substring(redirectUri.indexOf("code=") + 5);
        assertEquals("53001", new LoginCacheService().get(code));

        // A host not registered for trusted_app gets no redirectUri, only the message shown.
        Map<String, Object> untrusted = service.generateRedirectURL(request(params("https://evil.example.com/cb"),
                Collections.emptyMap()), account, sessionId);
        assertNull(untrusted.get("redirectUri"));
        assertEquals("redirect非可信跳转地址。", untrusted.get("message"));

        // With no redirect_uri parameter the answer is "redirect is null".
        Map<String, Object> none = service.generateRedirectURL(request(Collections.emptyMap(), Collections.emptyMap()),
                account, sessionId);
        assertEquals("redirect is null", none.get("message"));
    }

    /**
     * app_client_id is trusted_app, so the redirect is checked against the seeded t_open_ssoip
     * row.
     */
    private static Map<String, String> params(String redirect) {
        Map<String, String> params = new HashMap<>();
        params.put("redirect_uri", redirect);
        params.put("app_client_id", "trusted_app");
        return params;
    }
}
