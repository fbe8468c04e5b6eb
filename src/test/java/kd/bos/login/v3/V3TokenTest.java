/*
 * Drives the open-API v3 login end to end through call() from WebAppTestSupport. data() seeds two
 * users and three apps once per class. Token tests post JSON bodies from tokenBody() and send the
 * returned access_token on the demo query; the signed-call tests send signed() headers instead.
 * The lockout and rate-limit tests use their own apps, v3lock and v3busy, so the refusals they
 * provoke fall on those client ids and not on v3app, which the other tests need to keep
 * succeeding.
 */
package kd.bos.login.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.login.WebAppTestSupport;
import kd.bos.login.utils.ShaSignUtils;

/**
 * Tokens from app credentials at /kapi/v3/oauth/access_token, checked by LoginFilterV3;
 * calls signed by a v3 app, without a session.
 */
class V3TokenTest extends WebAppTestSupport {
    /**
     * Accepts POST only; requestChecksRejectWrongMethodTimeNonceAndUserType expects 405 for a GET
     * here.
     */
    private static final String TOKEN_URL = "/kapi/v3/oauth/access_token";

    /**
     * Runs once before all tests. MERGE ... KEY (fid) updates an existing row instead of failing
     * on a duplicate key, so seeding can run again on the same database.
     */
    @BeforeAll
    static void data() throws Exception {
        // User 51001's phone is the value tokenBody sends as user with userType Mobile, so token
        // calls resolve to 51001. User 51002 is the id used for agent calls, and all three apps
        // share the secret s3cret.
        execute("MERGE INTO t_sec_user (fid, fnumber, fusername, fphone, femail, fenable, fisforbidden) KEY (fid) "
                        + "VALUES (51001, 'V3U1', 'v3user', '13900051001', 'v3user@example.com', '1', '0')",
                "MERGE INTO t_sec_user (fid, fnumber, fusername, fenable, fisforbidden) KEY (fid) VALUES (51002, 'V3U2', 'v3agent', '1', '0')",
                "MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (52001, 'v3app', 's3cret', '1')",
                "MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (52002, 'v3lock', 's3cret', '1')",
                "MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (52003, 'v3busy', 's3cret', '1')");
    }

    /**
     * Builds a new valid body on each call, so it passes the nonce and freshness checks. Tests
     * then change or remove one field to break exactly one check.
     */
    private static Map<String, Object> tokenBody(String clientId, String secret) {
        Map<String, Object> body = new HashMap<>();
        body.put("client_id", clientId);
        body.put("client_secret", secret);
        body.put("user", "13900051001");
        body.put("userType", "Mobile");
        body.put("accountId", ACCOUNT_ID);
        // A random UUID per body keeps two requests from ever sharing a nonce. Only
        // requestChecksRejectWrongMethodTimeNonceAndUserType reposts the same map to force a
        // replay.
        body.put("nonce", UUID.randomUUID().toString());
        body.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return body;
    }

    /**
     * Sends the body as fastjson text with no extra headers, so the token endpoint sees only the
     * JSON fields.
     */
    private static Response postToken(Map<String, Object> body) throws Exception {
        return call("POST", TOKEN_URL, null, JSON.toJSONString(body));
    }

    @Test
    void tokenFromAppCredentialsPassesTheV3Guard() throws Exception {
        // The mobile number in the body makes the issued token belong to user 51001, as the demo
        // query then shows.
        Response token = postToken(tokenBody("v3app", "s3cret"));
        assertEquals(200, token.status, token.body);
        assertEquals("0", token.json().get("error_code"));
        String accessToken = (String) token.json().get("access_token");
        assertNotNull(accessToken);

        // The third argument of call() holds request headers (signed() and the Cookie maps go
        // there too), so the token travels in an access_token header.
        Response api = call("GET", "/kapi/v3/demo/query", Collections.singletonMap("access_token", accessToken), null);
        assertEquals(200, api.status, api.body);
        // The demo query echoes the identity that the guard set up, which proves the token maps
        // back to 51001 and to ACCOUNT_ID.
        assertEquals("51001", api.json().get("userId"));
        assertEquals(ACCOUNT_ID, api.json().get("accountId"));
    }

    @Test
    void callsWithoutALiveTokenAreUnauthorized() throws Exception {
        Response none = call("GET", "/kapi/v3/demo/query", null, null);
        assertEquals(401, none.status);
        assertEquals("401", none.json().get("error_code"));

        // The header here is named accessToken and carries a value that was never issued; the test
        // expects 401 as when no token is sent.
        Response unknown = call("GET", "/kapi/v3/demo/query", Collections.singletonMap("accessToken", "no-such-token"), null);
        assertEquals(401, unknown.status);
    }

    @Test
    void requestChecksRejectWrongMethodTimeNonceAndUserType() throws Exception {
        assertEquals(405, call("GET", TOKEN_URL, null, null).status);

        Map<String, Object> stale = tokenBody("v3app", "s3cret");
        // 301_000 ms is 301 seconds, one second past five minutes, and the test expects this
        // timestamp to count as stale.
        stale.put("timestamp", String.valueOf(System.currentTimeMillis() - 301_000));
        Response staleResp = postToken(stale);
        assertEquals(400, staleResp.status);
        assertEquals("timestamp is no correct.", staleResp.json().get("error_message"));

        Map<String, Object> once = tokenBody("v3app", "s3cret");
        // The first post of this map succeeds and spends its nonce, so the identical second post
        // must fail with "nonce is used.".
        assertEquals(200, postToken(once).status);
        Response replay = postToken(once);
        assertEquals(400, replay.status);
        assertEquals("nonce is used.", replay.json().get("error_message"));

        Map<String, Object> badType = tokenBody("v3app", "s3cret");
        // Mobile is the user type the other calls use; the value Nickname is expected to be
        // refused with 400.
        badType.put("userType", "Nickname");
        assertEquals(400, postToken(badType).status);

        Map<String, Object> missing = tokenBody("v3app", "s3cret");
        missing.remove("nonce");
        assertEquals(400, postToken(missing).status);

        Map<String, Object> otherGrant = tokenBody("v3app", "s3cret");
        // The same valid body with a grant_type of client_credentials is refused, so a body
        // without grant_type is the one path that issues tokens from credentials here.
        otherGrant.put("grant_type", "client_credentials");
        assertEquals(400, postToken(otherGrant).status);
    }

    @Test
    void threeWrongSecretsLockTheClient() throws Exception {
        // Each of the three wrong secrets fails alone with the secret message. After that, the
        // right secret is refused too, and the message is only checked for the text 300.
        for (int i = 0; i < 3; i++) {
            Response wrong = postToken(tokenBody("v3lock", "wrong"));
            assertEquals(400, wrong.status);
            assertEquals("client_secret is not correct.", wrong.json().get("error_message"));
        }
        Response locked = postToken(tokenBody("v3lock", "s3cret"));
        assertEquals(400, locked.status);
        assertTrue(((String) locked.json().get("error_message")).contains("300"), locked.body);
    }

    @Test
    void moreThanTenTokensInFiveMinutesAreRefused() throws Exception {
        // Eleven requests within the test's run are each accepted, and the twelfth is the first
        // refused. The message starts with the client id.
        for (int i = 0; i < 11; i++) {
            assertEquals(200, postToken(tokenBody("v3busy", "s3cret")).status);
        }
        Response refused = postToken(tokenBody("v3busy", "s3cret"));
        assertEquals(400, refused.status);
        assertEquals("v3busy exceed access frequency limit.", refused.json().get("error_message"));
    }

    /**
     * Builds headers for a call without a session: the signature is
     * ShaSignUtils.HMACSHA256StrByKey over "v3app&" plus the timestamp, keyed by secret. For
     * example, timestamp 1234 signs "v3app&1234". userHeader picks how the user is named:
     * X-Api-User by user name, X-Api-AgentUserId by user id.
     */
    private static Map<String, String> signed(String secret, String userHeader, String user) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Api-AppId", "v3app");
        headers.put("X-Api-Timestamp", timestamp);
        headers.put("X-Api-Signature", ShaSignUtils.HMACSHA256StrByKey("v3app&" + timestamp, secret));
        headers.put(userHeader, user);
        return headers;
    }

    @Test
    void signedCallReachesTheApiAsItsUserOrAsAgent() throws Exception {
        // The user name v3user resolves to 51001, and the agent header with 51002 runs the call as
        // that user.
        Response user = call("GET", "/kapi/v3/demo/query", signed("s3cret", "X-Api-User", "v3user"), null);
        assertEquals(200, user.status, user.body);
        assertEquals("51001", user.json().get("userId"));

        Response agent = call("GET", "/kapi/v3/demo/query", signed("s3cret", "X-Api-AgentUserId", "51002"), null);
        assertEquals(200, agent.status, agent.body);
        assertEquals("51002", agent.json().get("userId"));
    }

    @Test
    void signedCallWithUnknownUserOrWrongSignatureIsRefused() throws Exception {
        // An unknown user name gives 400 with this exact message. The unknown agent id 59999 is
        // checked by message only, and a secret that does not match the app's gives 401.
        Response unknown = call("GET", "/kapi/v3/demo/query", signed("s3cret", "X-Api-User", "nobody"), null);
        assertEquals(400, unknown.status);
        assertEquals("参数错误，用户不存在。", unknown.json().get("error_message"));

        Response unknownAgent = call("GET", "/kapi/v3/demo/query", signed("s3cret", "X-Api-AgentUserId", "59999"), null);
        assertEquals("您的账号在系统中不存在。", unknownAgent.json().get("error_message"));

        assertEquals(401, call("GET", "/kapi/v3/demo/query", signed("wrong", "X-Api-User", "v3user"), null).status);
    }

    @Test
    void onlyAnIssuedTicketBecomesAToken() throws Exception {
        Map<String, Object> body = tokenBody("v3app", "s3cret");
        // Fixes the nonce at 51001 so that the ticket below can be formed from it. With timestamp
        // 1234, the ticket would be "login_v3_kapi_510011234".
        body.put("nonce", "51001");
        assertEquals(200, postToken(body).status);
        Map<String, Object> grant = new HashMap<>();
        grant.put("grant_type", "authorization_ticket");
        grant.put("ticket", "login_v3_kapi_" + body.get("nonce") + body.get("timestamp"));
        grant.put("accountId", ACCOUNT_ID);
        // A ticket assembled from the request's own nonce and timestamp is refused with 400, so
        // knowing those values is not enough to get a token.
        assertEquals(400, postToken(grant).status);
    }
}
