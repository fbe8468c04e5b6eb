/*
 * Exercises the login user service as other modules reach it through ServiceFactory, using rows
 * seeded once before all tests: a locked user under a lockout strategy, plus online-session
 * history. The first test resets that user's password, then checks the unlock, password
 * authentication, activation, and a reset for an unknown id. The second opens a web-service
 * session and builds guest and access links whose codes are stored in the login cache. The third
 * checks the trusted-URL whitelist and yesterday's online-user count, which depends on the seeded
 * history rows.
 */
package kd.bos.login.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.service.dto.AppType;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.login.service.dto.LoginUserDTO;
import kd.bos.login.service.impl.LoginUserServiceImpl;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.PasswordEncryptUtil;

/**
 * LoginUserServiceImpl as other modules reach it, through the service registry.
 */
class LoginUserServiceTest extends WebAppTestSupport {
    /**
     * Looked up once, after the rows exist, and shared by every test through the registry.
     */
    private static ILoginUserService service;

    @BeforeAll
    static void data() throws Exception {
        // User 54001 has an error count of 3, equal to the strategy's lock count of 3, and is
        // flagged locked now. The history rows count from midnight today: minus 20, minus 2 and
        // minus 3 hours all fall yesterday, and CURRENT_TIMESTAMP falls today. Yesterday therefore
        // holds users 54001 (twice) and 54002, two distinct users.
        execute("MERGE INTO t_sec_user (fid, fusername, fenable) KEY (fid) VALUES (54001, 'pwduser', '1')",
                "MERGE INTO t_perm_pswstrategy (fid, fenablelock, flockcount, flockterm) KEY (fid) VALUES (54100, '1', 3, 30)",
                "MERGE INTO t_sec_user_u (fid, fpswstrategyid, ferrcount, fislocked, flockedtime) KEY (fid) VALUES "
                        + "(54001, 54100, 3, '1', CURRENT_TIMESTAMP)",
                "INSERT INTO bos_smc_onlinesession_his (userid, logintime) VALUES "
                        + "(54001, DATEADD('HOUR', -20, CURRENT_DATE)), (54001, DATEADD('HOUR', -2, CURRENT_DATE)), "
                        + "(54002, DATEADD('HOUR', -3, CURRENT_DATE)), (54003, CURRENT_TIMESTAMP)");
        service = ServiceFactory.getService(ILoginUserService.class);
    }

    @Test
    void resetPasswordUnlocksAndTheNewPasswordAuthenticates() throws Exception {
        context(null, null);
        Account account = AccountUtils.getCorrectAccount(ACCOUNT_ID, null);
        // While locked, isLocked throws instead of returning its map; after the reset, the same
        // call returns isLocked false.
        assertThrows(KDException.class, () -> PswStrategyUtils.isLocked(account, "54001"));
        LoginUserDTO dto = new LoginUserDTO();
        dto.setUserId(54001L);
        // The DTO carries the salted, encrypted form, while authByPwd below is given the plain
        // text; succeeding there shows the stored form and the plain text match.
        dto.setPassword(PasswordEncryptUtil.getEncryptePasswordWithSalt("N3w!pass"));
        assertTrue(service.resetUserPassword(dto));
        assertEquals(Boolean.FALSE, PswStrategyUtils.isLocked(account, "54001").get("isLocked"));

        assertEquals(Boolean.TRUE, service.authByPwd(54001L, "pwduser", "N3w!pass").get("success"));
        // A failed check returns success false and puts the user-facing text under message.
        Map<String, Object> wrong = service.authByPwd(54001L, "pwduser", "other");
        assertEquals(Boolean.FALSE, wrong.get("success"));
        assertEquals("用户名或密码错误。", wrong.get("message"));

        // Activation reuses the same DTO, now with a uid.
        dto.setUid("uc-54001");
        assertTrue(service.activeUser(account, dto));
        // No user 59999 is seeded, so the reset reports false rather than throwing.
        dto.setUserId(59999L);
        assertFalse(service.resetUserPassword(dto));
    }

    @Test
    void secureLinksStoreTheirCodes() {
        // A real 600-second web session is opened and made current, because the access-link cache
        // entry records the session that built it.
        String sessionId = SessionUtils.createNewSession4WS(AccountUtils.getCorrectAccount(ACCOUNT_ID, null), Lang.zh_CN,
                "127.0.0.1", new HashMap<>(), LoginClientEnum.WEB, 600);
        context(sessionId, null);
        String guestUrl = service.buildSecureGuestUrl("http://localhost:8080/index.html?formId=bos_list", "billno", "B001");
        // The guest code sits between kd_auth_code= (13 characters, hence the +13) and the
        // &accountId= the builder appends after it.
        String guestCode = guestUrl.substring(guestUrl.indexOf("kd_auth_code=") + 13, guestUrl.indexOf("&accountId="));
        assertTrue(guestCode.startsWith("guest_"));
        Map<String, String> guest = CacheLoginData.getAttributes("kd_auth_code_map", guestCode);
        assertEquals("billno", guest.get("paramName"));
        // A guest code records which parameter it guards and allows a single use, stored as the
        // string 1.
        assertEquals("1", guest.get("allowUseTimes"));

        BuildSecureUrlParam param = new BuildSecureUrlParam();
        param.setUrl("http://localhost:8080/index.html");
        param.setParamName("fileId");
        param.setParamValue("F1");
        String accessUrl = service.buildSecureAccessUrl(param);
        // For the access URL the code is the final parameter, so everything after kd_auth_code= is
        // the code.
        String code = accessUrl.substring(accessUrl.indexOf("kd_auth_code=") + 13);
        assertEquals(sessionId, CacheLoginData.getAttributes("kd_auth_access_code", code).get("sessionId"));

        // The session's apptype string wxqyh maps to AppType.WXQYH.
        SessionManager.editSessionValue(sessionId, "apptype", "wxqyh");
        assertEquals(AppType.WXQYH, service.getAppTypeFromSession(sessionId));
    }

    @Test
    void whitelistAndOnlineCount() {
        // A URL on the local host passes with no whitelist property set.
        assertTrue(service.checkWhitelistUrl("http://localhost:8080/ierp"));
        // Whitelist entries are separated by semicolons and may include a port. The finally block
        // clears the property so later tests see no whitelist.
        System.setProperty("bos_filesecurityparam.bos_svc_trust_whitelist", "partner.example.com:8080;other.example.com");
        try {
            assertTrue(service.checkWhitelistUrl("https://partner.example.com:8080/app"));
            assertFalse(service.checkWhitelistUrl("https://evil.example.com/app"));
        } finally {
            System.clearProperty("bos_filesecurityparam.bos_svc_trust_whitelist");
        }
        context(null, null);
        // Two distinct users fall yesterday, as traced in the seed.
        assertEquals(2, service.getYdayOnlineUserNum());
    }
}
