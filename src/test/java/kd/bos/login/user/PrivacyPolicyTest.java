/*
 * Exercises PrivacyPolicyService while the licence is refused, so enablePrivacy is false and login
 * asks nothing. Before all tests it merges an agreement, a privacy policy and two users, one with
 * no true name. It also starts a JDK HttpServer on a free port as the legal centre and names it in
 * privacy_policy_url. That server puts each request's path and body into SYNCED and answers status
 * true, so the test can poll the queue for what re-signing sent after writing its records. After
 * all tests the server is stopped and the property cleared.
 */
package kd.bos.login.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Agreement and privacy-policy acceptance, with the licence stand-in refusing.
 */
class PrivacyPolicyTest extends WebAppTestSupport {
    /**
     * Path and body of each call the legal centre received, in arrival order; the test waits on it
     * with a timeout.
     */
    private static final BlockingQueue<String> SYNCED = new LinkedBlockingQueue<>();
    private static HttpServer legalCenter;

    @BeforeAll
    static void data() throws Exception {
        // One type 1 and one type 2 row, both status 1 in zh_CN. This is why each re-signing user
        // ends with two records and two syncs.
        execute("MERGE INTO bos_privacy_policy (id, type, status, locale, version, content_tag) KEY (id) VALUES "
                        + "(56001, '1', '1', 'zh_CN', 'v1', '<p>agreement</p>'), (56002, '2', '1', 'zh_CN', 'v2', '<p>privacy</p>')",
                "MERGE INTO t_sec_user (fid, fusername, ftruename, fenable) KEY (fid) VALUES (56101, 'privacyuser', 'Privacy User', '1'), "
                        + "(56102, 'nonameuser', null, '1')");
        // Port 0 takes a free port, which is read back when the URL property is set below.
        legalCenter = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        legalCenter.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads the whole body in 4 KB chunks; read returns -1 at the end, which ends the
            // loop.
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
            // One entry per request: the path, a space, then the body decoded as UTF-8.
            SYNCED.add(exchange.getRequestURI().getPath() + " " + new String(body.toByteArray(), StandardCharsets.UTF_8));
            byte[] answer = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the byte length of the answer written next.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        legalCenter.start();
        System.setProperty("privacy_policy_url", "http://localhost:" + legalCenter.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        legalCenter.stop(0);
        System.clearProperty("privacy_policy_url");
    }

    private static int records() {
        return records(56101L);
    }

    private static int records(long userId) {
        return QueryServiceHelper.query("bos_user_privacy_record", "id",
                new QFilter[]{new QFilter("userid", "=", userId)}).size();
    }

    @Test
    void withTheLicenceRefusedNothingIsAskedButReSigningRecordsAndSyncs() throws Exception {
        context(null, null);
        HttpServletRequest request = request(Collections.singletonMap("accountId", ACCOUNT_ID), Collections.emptyMap());
        assertFalse(PrivacyPolicyService.enablePrivacy());
        UserAuthResult uar = new UserAuthResult();
        uar.setUserType(UserProperType.UserName);
        // errorcode "0": no signing is asked of user 56101.
        assertEquals("0", PrivacyPolicyService.checkNeedSignPrivacy(request, null,
                AccountUtils.getCorrectAccount(ACCOUNT_ID, null), "56101", kd.bos.lang.Lang.zh_CN, uar, "r").get("errorcode"));
        // Plain signing writes no record while privacy is off.
        PrivacyPolicyService.signPrivacyPolicy(request, "56101");
        assertEquals(0, records());

        // Re-signing writes one record per policy and sends one sync per record.
        PrivacyPolicyService.reSignPrivacyPolicy(request, "56101");
        assertEquals(2, records());
        for (int i = 0; i < 2; i++) {
            // Waits up to ten seconds for each sync. Each must hit the save endpoint and carry the
            // user, the tenant and the policy content.
            String synced = SYNCED.poll(10, TimeUnit.SECONDS);
            assertNotNull(synced);
            assertTrue(synced.startsWith("/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/savePrivacyPolicyRecord"), synced);
            assertTrue(synced.contains("\"userId\":\"56101\"") && synced.contains("tenant01"), synced);
            assertTrue(synced.contains("\"content\":\"<p>"), synced);
        }

        // A second re-sign by the same user writes nothing, so the count stays at two.
        PrivacyPolicyService.reSignPrivacyPolicy(request, "56101");
        assertEquals(2, records());

        // A user with no true name is re-signed the same way, two records and two syncs.
        PrivacyPolicyService.reSignPrivacyPolicy(request, "56102");
        assertEquals(2, records(56102L));
        for (int i = 0; i < 2; i++) {
            String synced = SYNCED.poll(10, TimeUnit.SECONDS);
            assertNotNull(synced);
            assertTrue(synced.contains("\"userId\":\"56102\""), synced);
        }
    }
}
