/*
 * Checks LoginLogUtils, CookieStatement and LoginAccountUtils, with one user merged before all
 * tests. Log entries are read from the list LogServiceImpl.getRecords returns. They are counted
 * from that list's size before the calls, so entries from other tests don't matter. The account is
 * fetched once, and its doc domain is changed only inside a try block whose finally resets it.
 */
package kd.bos.login.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.service.LogServiceImpl;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.constant.CookieStatement;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.login.utils.log.LoginLogUtils;

/**
 * Login audit records, cookie-notice data and the accounts a login request may see.
 */
class LoginLogTest extends WebAppTestSupport {
    private static Account account;

    @BeforeAll
    static void data() throws Exception {
        account = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);
        execute("MERGE INTO t_sec_user (fid, fusername, fphone, forgid, fenable) KEY (fid) VALUES (57001, 'loguser', '13900057001', 100, '1')");
    }

    @Test
    void loginEventsReachTheLogServiceAndGuestsAreSkipped() {
        context(null, null);
        // The test reads this same list after each addLog, so it counts on getRecords giving the
        // list that later logs are added to.
        List<AppLogInfo> records = LogServiceImpl.getRecords();
        int before = records.size();
        SessionParams params = new SessionParams();
        params.setClientEnum(LoginClientEnum.WEB);
        params.setIP("10.0.0.7");
        // A "UserLock" event for user 57001 adds one LogInAppInfo holding the user id, IP and
        // client type from the session params.
        LoginLogUtils.addLog(account, LoginLogUtils.initLoginLogInfo("57001", "100", params, "UserLock"));
        assertEquals(before + 1, records.size());
        LogInAppInfo lock = (LogInAppInfo) records.get(before);
        assertEquals(Long.valueOf(57001), lock.getUserID());
        assertEquals("10.0.0.7", lock.getClientIP());
        assertEquals("WEB", lock.getClientType());

        // User ids -1 and 0 are skipped, so the count stays at before + 1.
        LoginLogUtils.addLog(account, LoginLogUtils.initLoginLogInfo("-1", "100", params, "login"));
        LoginLogUtils.addLog(account, LoginLogUtils.initLoginLogInfo("0", "100", params, "login"));
        assertEquals(before + 1, records.size());

        // The phone is resolved to user 57001 through fphone, and one OpLogAppInfo with the
        // description asserted below is added.
        LoginLogUtils.addAppLog(LoginLogUtils.initParams(request(Collections.emptyMap(), Collections.emptyMap()), account,
                "13900057001", LoginLogUtils.PHONE));
        OpLogAppInfo sent = (OpLogAppInfo) records.get(before + 1);
        assertEquals(Long.valueOf(57001), sent.getUserID());
        assertEquals("发送短信验证码成功", sent.getOpDesc());
    }

    @Test
    void cookieNoticeAndVisibleAccounts() {
        // The cookie notice map gives the JSON path and has statement and forbiddenMap entries.
        Map<String, Object> cookie = CookieStatement.getCookieStmtMap();
        assertEquals("./login/lang/cookieManagement.json", cookie.get("cookieJsonUrl"));
        assertTrue(cookie.containsKey("statement") && cookie.containsKey("forbiddenMap"));

        // With nothing in the second map, the one test account is visible; client_account_ids
        // naming another id hides it.
        assertEquals(1, LoginAccountUtils.getAccounts(request(Collections.emptyMap(), Collections.emptyMap())).size());
        assertEquals(0, LoginAccountUtils.getAccounts(request(Collections.emptyMap(),
                Collections.singletonMap("client_account_ids", "999"))).size());
        account.setDocDomain("login.test.local");
        try {
            // a client domain without a scheme narrows nothing, as no domain does; another domain does
            assertEquals(1, LoginAccountUtils.getAccounts(request(Collections.emptyMap(),
                    Collections.singletonMap("clientDomain", "login.test.local"))).size());
            assertEquals(0, LoginAccountUtils.getAccounts(request(Collections.emptyMap(),
                    Collections.singletonMap("clientDomain", "http://other.test.local"))).size());
        } finally {
            account.setDocDomain(null);
        }
        // getAccountByParam finds the account from the accountId parameter of tenant01.
        assertEquals(ACCOUNT_ID, LoginAccountUtils.getAccountByParam(request(Collections.singletonMap("accountId", ACCOUNT_ID),
                Collections.emptyMap()), "tenant01").getAccountId());
    }
}
