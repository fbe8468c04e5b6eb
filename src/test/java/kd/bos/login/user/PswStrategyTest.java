/*
 * Exercises PswStrategyService and PswStrategyUtils against three strategies merged before all
 * tests. 55100 is strict: lock after 3 errors for a term of 30, length at least 8, digit, letter,
 * special and mixed-case checks, a weak-password check, 2 remembered passwords, 90 days of
 * validity and a 10-day warning. 55200 names the NoNamePswService plug-in, and 55300 sets only 30
 * days of validity. Users 55001 and 55002 use 55100, with passwords set 85 days ago and now; 55003
 * uses the plug-in, and 55004 uses 55300 with a 40-day-old password.
 */
package kd.bos.login.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.service.PswService;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.PswStrategyUtils;

/**
 * Lockout, expiry warning, initial passwords and new-password rules of a strategy.
 */
class PswStrategyTest extends WebAppTestSupport {
    /**
     * Read once before all tests and passed to every service call.
     */
    private static Account account;

    /** A custom strategy plug-in, as a project would name it on a strategy. */
    public static class NoNamePswService implements PswService {
        @Override
        public Map<String, Object> verifyStrategy(Account account, Long userId, String password) {
            Map<String, Object> result = new HashMap<>();
            // Refuses any password containing "admin" in any case, e.g. "myadmin1" fails and
            // "mypass12" passes.
            result.put("success", !password.toLowerCase().contains("admin"));
            return result;
        }
    }

    @BeforeAll
    static void data() throws Exception {
        account = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);
        // Shared column list; MERGE with KEY (fid) replaces rows on a rerun instead of failing.
        String columns = "(fid, fenablelock, flockcount, flockterm, fminlength, fisnumber, fisletter, fisspecial, "
                + "fhascaseletter, fweakpsw, frepeattimes, fvalidity, fforewarnday, fcustompswstrategy) KEY (fid) VALUES ";
        execute("MERGE INTO t_perm_pswstrategy " + columns + "(55100, '1', 3, 30, 8, '1', '1', '1', '1', '1', 2, 90, 10, null)",
                "MERGE INTO t_perm_pswstrategy " + columns + "(55200, '0', 0, 0, 6, '0', '0', '0', '0', '0', 0, 0, 0, '"
                        + NoNamePswService.class.getName() + "')",
                "MERGE INTO t_perm_pswstrategy " + columns + "(55300, '0', 0, 0, 6, '0', '0', '0', '0', '0', 0, 30, 0, null)",
                "MERGE INTO t_sec_user_u (fid, fpswstrategyid, fpsweffectivedate, ferrcount, fislocked) KEY (fid) VALUES "
                        + "(55001, 55100, DATEADD('DAY', -85, CURRENT_TIMESTAMP), 0, '0'), (55002, 55100, CURRENT_TIMESTAMP, 0, '0'), "
                        + "(55003, 55200, CURRENT_TIMESTAMP, 0, '0'), (55004, 55300, DATEADD('DAY', -40, CURRENT_TIMESTAMP), 0, '0')",
                "MERGE INTO t_sec_user (fid, fusername, forgid, fenable) KEY (fid) VALUES (55001, 'lockme', 100, '1'), "
                        + "(55002, 'fresh', 100, '1'), (55004, 'expired', 100, '1')",
                "MERGE INTO t_perm_weakpsw (fpsw) KEY (fpsw) VALUES ('Passw0rd!')");
        context(null, null);
    }

    @Test
    void threeWrongPasswordsLockTheUserUntilTheTermEnds() {
        // Each failed logon counts one error for 55001. The first two return the wrong-password
        // message; the third reaches flockcount 3 and returns the lock message with the unlock
        // time.
        assertEquals("用户名或密码错误。", PswStrategyService.handleAfterLogon(account, 55001L, false, "127.0.0.1"));
        assertEquals("用户名或密码错误。", PswStrategyService.handleAfterLogon(account, 55001L, false, "127.0.0.1"));
        String lockMsg = PswStrategyService.handleAfterLogon(account, 55001L, false, "127.0.0.1");
        assertTrue(lockMsg.contains("锁定") && lockMsg.contains("后将自动解锁"), lockMsg);

        // While the user is locked, isLocked throws with the same unlock wording instead of
        // returning its map.
        KDException refused = assertThrows(KDException.class, () -> PswStrategyUtils.isLocked(account, "55001"));
        assertTrue(refused.getMessage().contains("后将自动解锁"), refused.getMessage());

        // A successful logon returns no message, and isLocked then reports the user unlocked.
        assertNull(PswStrategyService.handleAfterLogon(account, 55001L, true, "127.0.0.1"));
        assertEquals(Boolean.FALSE, PswStrategyUtils.isLocked(account, "55001").get("isLocked"));
    }

    @Test
    void passwordsCloseToExpiryAreWarned() throws Exception {
        UserAuthResult uar = new UserAuthResult();
        uar.setUserType(UserProperType.UserName);
        // 55001's password is 85 days old under 90 days of validity and a 10-day warning, so 5
        // days remain and errorcode 305 comes back.
        Map<String, Object> warning = PswStrategyService.checkPasswordWarning(request(Collections.singletonMap("username", "lockme"),
                Collections.emptyMap()), null, account, "55001", uar, "r1");
        assertEquals("305", warning.get("errorcode"));
        assertTrue(warning.get("description").toString().contains("天后到期"));
        // 55002's password was set now and is valid; 55004's is 40 days old, past the 30 days of
        // 55300.
        assertFalse(PswStrategyService.isPassExpired(account, 55002L));
        assertTrue(PswStrategyService.isPassExpired(account, 55004L));
    }

    @Test
    void initialPasswordMustBeChanged() {
        // default_pwd names the initial password; finally clears it so other tests see none.
        System.setProperty("default_pwd", "Init#1234");
        try {
            assertTrue(PswStrategyUtils.checkDefaultPwd(account, "Init#1234"));
            // verifyPSWStrategy returns a message string, here asking for the initial password to
            // be changed.
            assertTrue(PswStrategyUtils.verifyPSWStrategy(account, 55002L, "Init#1234").contains("修改初始密码"));
            assertFalse(PswStrategyUtils.checkDefaultPwd(account, "Other#1234"));
        } finally {
            System.clearProperty("default_pwd");
        }
    }

    @Test
    void newPasswordsBreakingTheStrategyAreRefusedWithTheRule() {
        // Each call breaks one rule of 55100: under 8 characters, no digit, no upper case, no
        // special character, then a password listed in t_perm_weakpsw.
        assertRefused("Ab1!", "长度不能小于 8 个字符");
        assertRefused("Abcdefg!", "需要包含数字");
        assertRefused("abcdefg1!", "大小写");
        assertRefused("Abcdefg12", "特殊字符");
        assertRefused("Passw0rd!", "弱口令");
        // Entries of the history are joined by commas. Its second entry is the salted hash of
        // "Old#Pass1", so reusing that password breaks the rule on the last 2 passwords.
        String history = "x$y," + kd.bos.util.PasswordEncryptUtil.getEncryptePasswordWithSalt("Old#Pass1");
        Map<String, Object> repeated = PswStrategyService.verifyPwdByStrategy(account, 55002L, "Old#Pass1", history);
        assertEquals(Boolean.FALSE, repeated.get("success"));
        assertTrue(repeated.get("msg").toString().contains("不能与前2次旧密码相同"));

        // A password that meets every rule passes with no msg.
        Map<String, Object> good = PswStrategyService.verifyPwdByStrategy(account, 55002L, "Good#Pass9", history);
        assertEquals(Boolean.TRUE, good.get("success"));
        assertNull(good.get("msg"));
        // 55003's strategy hands the check to NoNamePswService.
        assertEquals(Boolean.FALSE, PswStrategyService.verifyPwdByStrategy(account, 55003L, "myadmin1", null).get("success"));
        assertEquals(Boolean.TRUE, PswStrategyService.verifyPwdByStrategy(account, 55003L, "mypass12", null).get("success"));
    }

    @Test
    void aMissingNewPasswordIsRefusedAsEmpty() {
        context(null, null);
        // customVerifyPSW and customVerifyPassword both refuse a null new password with the same
        // empty-password message.
        Map<String, Object> psw = PswStrategyService.customVerifyPSW(null);
        assertEquals(Boolean.FALSE, psw.get("success"));
        assertEquals("新密码不能为空。", psw.get("msg"));
        Map<String, Object> password = PswStrategyService.customVerifyPassword(null);
        assertEquals(Boolean.FALSE, password.get("success"));
        assertEquals("新密码不能为空。", password.get("msg"));
    }

    /**
     * Checks against 55002's strategy with no history; a failure reports the password or the
     * message.
     */
    private static void assertRefused(String password, String rule) {
        Map<String, Object> result = PswStrategyService.verifyPwdByStrategy(account, 55002L, password, null);
        assertEquals(Boolean.FALSE, result.get("success"), password);
        assertTrue(result.get("msg").toString().contains(rule), result.get("msg").toString());
    }
}
