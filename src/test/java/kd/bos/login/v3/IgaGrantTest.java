/*
 * Posts authorization_igacode grants to /kapi/v3/oauth/access_token and checks which user the
 * returned access token belongs to. Before all tests, the tenant's IGA config property points at
 * SIGN_IN's /iga path with the account and app id, the encoded secret is set, and three users are
 * added. Each grant registers a user with SIGN_IN, sends its code and reads userId from the
 * session the token names. Failed grants answer 400, including when the IGA server gives an empty
 * answer.
 */
package kd.bos.login.v3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.encrypt.Encrypters;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.service.apps.ThirdAppTestSupport;

/**
 * The IGA grant at /kapi/v3/oauth/access_token against the IGA stand-in.
 */
class IgaGrantTest extends ThirdAppTestSupport {
    /**
     * Key of the tenant's IGA config; its value is the base URL, account id and app id joined by
     * commas.
     */
    private static final String IGA_CONFIG = "tenant01.bos_svc_iga_config_info";

    @BeforeAll
    static void iga() throws Exception {
        System.setProperty(IGA_CONFIG, SIGN_IN.getBaseUrl() + "/iga," + ACCOUNT_ID + ",igaapp");
        // Stored encoded with Encrypters; it must match the secret of the app registered next.
        System.setProperty("tenant01.bos_svc_iga_app_str", Encrypters.encode("igasecret"));
        SIGN_IN.registerApp("igaapp", "igasecret");
        addUser(74001, "13900074001", "iga74001@test.local");
        addUser(74002, "13900074002", "iga74002@test.local");
        addUser(74003, "13900074003", "iga74003@test.local");
    }

    /**
     * Builds the JSON body; the grant type selects the IGA flow for the account.
     */
    private static Response grant(String code) throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("grant_type", "authorization_igacode");
        body.put("accountId", ACCOUNT_ID);
        body.put("code", code);
        return call("POST", "/kapi/v3/oauth/access_token", null, JSON.toJSONString(body));
    }

    /**
     * Registers a user from the given key-value pairs, grants with its code, and reads the userId
     * of the session named by access_token.
     */
    private static String tokenUser(Object... igaUser) throws Exception {
        Response token = grant(SIGN_IN.register(user(igaUser)));
        assertEquals(200, token.status, token.body);
        return attribute((String) token.json().get("access_token"), "userId");
    }

    @Test
    void igaCodesGiveTokensForTheUserOfTheTicketPhoneOrEmail() throws Exception {
        // The cached erpTicket maps straight to user 74001.
        new LoginCacheService().put("erp-74001", "74001");
        assertEquals("74001", tokenUser("userid", "iga1", "erpTicket", "erp-74001"));
        // A matching mobile picks 74002 even though the email is 74003's; with an unknown mobile,
        // the email picks 74003.
        assertEquals("74002", tokenUser("userid", "iga2", "mobile", "13900074002", "email", "iga74003@test.local"));
        assertEquals("74003", tokenUser("userid", "iga3", "mobile", "13900079999", "email", "iga74003@test.local"));

        // A code SIGN_IN never issued is refused with 400.
        assertEquals(400, grant("no-such-code").status);
        HttpServer silent = silentServer();
        try {
            // Points the config at silentServer; the grant then fails with 400 and the
            // empty-answer message.
            System.setProperty(IGA_CONFIG, "http://localhost:" + silent.getAddress().getPort() + "," + ACCOUNT_ID + ",igaapp");
            Response empty = grant("any");
            assertEquals(400, empty.status);
            assertTrue(empty.body.contains("返回值为空"), empty.body);
        } finally {
            // Restores the config even on failure, so it points at SIGN_IN again.
            System.setProperty(IGA_CONFIG, SIGN_IN.getBaseUrl() + "/iga," + ACCOUNT_ID + ",igaapp");
            silent.stop(0);
        }
    }
}
