package kd.bos.login.thirdauth.app.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.apps.ThirdAppTestSupport;

/**
 * J36: the default QR-scan callback of ScanStrategy, for a provider written as a plug-in maker would.
 */
class ScanStrategyTest extends ThirdAppTestSupport {

    /** A provider whose callback carries the scanned user in "scanuser", or its error in "scanerror". */
    static class DemoScan implements ScanStrategy {
        @Override
        public Map<String, Object> getAuthUserInfo(HttpServletRequest request, Account currentAccount) {
            Map<String, Object> user = new HashMap<>();
            String error = request.getParameter("scanerror");
            user.put("code", error == null ? "0" : "40029");
            user.put("userId", request.getParameter("scanuser"));
            user.put("error", error);
            return user;
        }

        @Override
        public Log getLogger() {
            return LogFactory.getLog(DemoScan.class);
        }
    }

    @BeforeEach
    void bindings() throws Exception {
        context(null, null);
        addUser(73001, "13900073001", "scan73001@test.local");
        execute("DELETE FROM t_bas_immapping WHERE fid IN (73001, 73002)",
                "INSERT INTO t_bas_immapping (fid, fuserid, fopenid, fimtypeid) VALUES (73001, 73001, 'scan73001', 3)",
                "INSERT INTO t_bas_immapping (fid, fuserid, fopenid, fimtypeid) VALUES (73002, 73999, 'scan73999', 3)");
    }

    private static String callback(Sent sent, String... params) throws Exception {
        String[] all = new String[params.length + 6];
        System.arraycopy(new String[]{"token", "qr73", "scantype", "demo", "accountid", ACCOUNT_ID}, 0, all, 0, 6);
        System.arraycopy(params, 0, all, 6, params.length);
        new DemoScan().handleCallback(request(all), response(sent));
        return URLDecoder.decode(sent.redirect, "UTF-8");
    }

    @Test
    void aBoundUserIsLoggedInAndSentWhereTheScanStarted() throws Exception {
        CacheLoginData.setAttribute("QR_redirect_url", "qr73", "http://localhost:8080/ierp/index.html?formId=bos_list");
        Sent sent = new Sent();
        assertEquals("http://localhost:8080/ierp/index.html?formId=bos_list#prompt", callback(sent, "scanuser", "scan73001"));
        assertEquals("73001", attribute(sent.cookies.get(0).getValue(), "userId"));
        assertNull(CacheLoginData.getAttribute("QR_redirect_url", "qr73"));
        assertEquals("http://localhost:8080/ierp/index.html?&accountid=" + ACCOUNT_ID + "#prompt", callback(new Sent(), "scanuser", "scan73001"));
    }

    @Test
    void unboundUsersGoToBindAndProviderErrorsToTheLoginPage() throws Exception {
        Sent sent = new Sent();
        String bind = callback(sent, "scanuser", "scan73002", "language", "zh_CN");
        assertTrue(bind.startsWith("http://localhost:8080/ierp/login.html?type=1&token=qr73&openid=scan73002&accountid=" + ACCOUNT_ID
                + "&language=zh_CN&scantype=demo"), bind);
        assertTrue(sent.cookies.isEmpty());

        // a binding to a user that is gone is dropped, and the scan goes to bind again
        assertTrue(callback(new Sent(), "scanuser", "scan73999").contains("type=1&token=qr73&openid=scan73999"));
        assertFalse(new DemoScan().isUserBinding("scan73999", AccountUtils.getCorrectAccount(ACCOUNT_ID, null)).item1);

        assertEquals("http://localhost:8080/ierp/login.html?type=2&errormsg=code expired&accountid=" + ACCOUNT_ID + "#prompt",
                callback(new Sent(), "scanerror", "code expired"));
    }
}
