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

/**
 * J05 and J06: tokens from app credentials at /kapi/v3/oauth/access_token, checked by LoginFilterV3.
 */
class V3TokenTest extends WebAppTestSupport {
    private static final String TOKEN_URL = "/kapi/v3/oauth/access_token";

    @BeforeAll
    static void data() throws Exception {
        execute("MERGE INTO t_sec_user (fid, fnumber, fusername, fphone, femail, fenable, fisforbidden) KEY (fid) "
                        + "VALUES (51001, 'V3U1', 'v3user', '13900051001', 'v3user@example.com', '1', '0')",
                "MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (52001, 'v3app', 's3cret', '1')",
                "MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (52002, 'v3lock', 's3cret', '1')",
                "MERGE INTO t_open_thirdapp (fid, fnumber, fsecret, fenable) KEY (fid) VALUES (52003, 'v3busy', 's3cret', '1')");
    }

    private static Map<String, Object> tokenBody(String clientId, String secret) {
        Map<String, Object> body = new HashMap<>();
        body.put("client_id", clientId);
        body.put("client_secret", secret);
        body.put("user", "13900051001");
        body.put("userType", "Mobile");
        body.put("accountId", ACCOUNT_ID);
        body.put("nonce", UUID.randomUUID().toString());
        body.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return body;
    }

    private static Response postToken(Map<String, Object> body) throws Exception {
        return call("POST", TOKEN_URL, null, JSON.toJSONString(body));
    }

    @Test
    void tokenFromAppCredentialsPassesTheV3Guard() throws Exception {
        Response token = postToken(tokenBody("v3app", "s3cret"));
        assertEquals(200, token.status, token.body);
        assertEquals("0", token.json().get("error_code"));
        String accessToken = (String) token.json().get("access_token");
        assertNotNull(accessToken);

        Response api = call("GET", "/kapi/v3/demo/query", Collections.singletonMap("access_token", accessToken), null);
        assertEquals(200, api.status, api.body);
        assertEquals("51001", api.json().get("userId"));
        assertEquals(ACCOUNT_ID, api.json().get("accountId"));
    }

    @Test
    void callsWithoutALiveTokenAreUnauthorized() throws Exception {
        Response none = call("GET", "/kapi/v3/demo/query", null, null);
        assertEquals(401, none.status);
        assertEquals("401", none.json().get("error_code"));

        Response unknown = call("GET", "/kapi/v3/demo/query", Collections.singletonMap("accessToken", "no-such-token"), null);
        assertEquals(401, unknown.status);
    }

    @Test
    void requestChecksRejectWrongMethodTimeNonceAndUserType() throws Exception {
        assertEquals(405, call("GET", TOKEN_URL, null, null).status);

        Map<String, Object> stale = tokenBody("v3app", "s3cret");
        stale.put("timestamp", String.valueOf(System.currentTimeMillis() - 301_000));
        Response staleResp = postToken(stale);
        assertEquals(400, staleResp.status);
        assertEquals("timestamp is no correct.", staleResp.json().get("error_message"));

        Map<String, Object> once = tokenBody("v3app", "s3cret");
        assertEquals(200, postToken(once).status);
        Response replay = postToken(once);
        assertEquals(400, replay.status);
        assertEquals("nonce is used.", replay.json().get("error_message"));

        Map<String, Object> badType = tokenBody("v3app", "s3cret");
        badType.put("userType", "Nickname");
        assertEquals(400, postToken(badType).status);

        Map<String, Object> missing = tokenBody("v3app", "s3cret");
        missing.remove("nonce");
        assertEquals(400, postToken(missing).status);
    }

    @Test
    void threeWrongSecretsLockTheClient() throws Exception {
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
        for (int i = 0; i < 11; i++) {
            assertEquals(200, postToken(tokenBody("v3busy", "s3cret")).status);
        }
        Response refused = postToken(tokenBody("v3busy", "s3cret"));
        assertEquals(400, refused.status);
        assertEquals("v3busy exceed access frequency limit.", refused.json().get("error_message"));
    }
}
