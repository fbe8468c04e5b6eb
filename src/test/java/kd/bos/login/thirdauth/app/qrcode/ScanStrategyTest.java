/*
 * Tests the QR-scan callback at /auth/wxqyhScanLogin.do over HTTP. Each scan registers a user with
 * SIGN_IN, sends the code with the fixed token qr73, and checks where the 302 sends the browser.
 * Before each test the corp config row is merged in and two mapping rows are rebuilt: openid
 * scan73001 is linked to user 73001, and scan73999 to user 73999, which this class never adds. The
 * tests cover login with a return to the cached start URL, the bind page for unlinked openids and
 * links to missing users, the disabled-user message, and the provider's error for a bad code.
 */
package kd.bos.login.thirdauth.app.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.apps.ThirdAppTestSupport;

/**
 * The WeCom QR-scan callback /auth/wxqyhScanLogin.do, with codes of the sign-in stand-in.
 */
class ScanStrategyTest extends ThirdAppTestSupport {

    @BeforeEach
    void bindings() throws Exception {
        // The app id and secret must equal the corpid and corpsecret merged below.
        SIGN_IN.registerApp("scancorp", "scansecret");
        addUser(73001, "13900073001", "scan73001@test.local");
        // MERGE can run before every test; the mapping rows are deleted and inserted again, so a
        // link dropped by an earlier test comes back.
        execute("MERGE INTO bos_wxqy_config (id, corpid, agentid, corpsecret, enable) KEY (id) VALUES (73010, 'scancorp', '1000073', 'scansecret', '1')",
                "DELETE FROM t_bas_immapping WHERE fid IN (73001, 73002)",
                "INSERT INTO t_bas_immapping (fid, fuserid, fopenid, fimtypeid) VALUES (73001, 73001, 'scan73001', 3)",
                "INSERT INTO t_bas_immapping (fid, fuserid, fopenid, fimtypeid) VALUES (73002, 73999, 'scan73999', 3)");
    }

    /** Scans as that WeCom user (null: with a code the stand-in never gave) and answers where the callback sends the browser. */
    private static Response scan(String weComUser) throws Exception {
        // "nocode" was never issued by SIGN_IN, so the callback gets the provider's invalid-code
        // error.
        String code = weComUser == null ? "nocode" : SIGN_IN.register(user("userid", weComUser));
        return call("GET", "/auth/wxqyhScanLogin.do?code=" + code + "&token=qr73&scantype=wxqyh&language=zh_CN&accountid=" + ACCOUNT_ID, null, null);
    }

    private static String location(Response response) throws Exception {
        assertEquals(302, response.status);
        // Decodes the Location so that query values, the error message among them, compare as
        // plain text.
        return URLDecoder.decode(response.headers.get("Location").get(0), "UTF-8");
    }

    @Test
    void aLinkedUserIsLoggedInAndSentWhereTheScanStarted() throws Exception {
        // Stores the return URL under token qr73, the token every scan here sends.
        CacheLoginData.setAttribute("QR_redirect_url", "qr73", baseUrl + "/index.html?formId=bos_list");
        Response linked = scan("scan73001");
        // A linked user is sent to the stored URL plus #prompt with a session of 73001, and the
        // cache entry is removed. So the second scan falls back to the index page with only the
        // account id.
        assertEquals(baseUrl + "/index.html?formId=bos_list#prompt", location(linked));
        assertEquals("73001", attribute(linked.sessionCookie().split("=")[1], "userId"));
        assertNull(CacheLoginData.getAttribute("QR_redirect_url", "qr73"));
        assertEquals(baseUrl + "/index.html?&accountid=" + ACCOUNT_ID + "#prompt", location(scan("scan73001")));
    }

    @Test
    void unlinkedUsersGoToBindAndProviderErrorsToTheLoginPage() throws Exception {
        // An unlinked openid goes to login.html type=1 with token, openid, account, language and
        // scan type for binding, gets no session, and is cached under a key built from scan type,
        // token, account and openid.
        Response unlinked = scan("scan73002");
        assertTrue(location(unlinked).startsWith(baseUrl + "/login.html?type=1&token=qr73&openid=scan73002&accountid=" + ACCOUNT_ID
                + "&language=zh_CN&scantype=wxqyh"), location(unlinked));
        assertNull(unlinked.sessionCookie());
        assertNotNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("qrcode_scan_login",
                new DistributeCacheHAPolicy(true, true)).get("wxqyh_qrcodescan_login_qr73_" + ACCOUNT_ID + "_scan73002"));

        // a link to a user that is gone is dropped, and the scan goes to bind again
        assertTrue(location(scan("scan73999")).contains("type=1&token=qr73&openid=scan73999"));
        // item1 tells whether the openid is still linked; this link was dropped by the scan above.
        assertFalse(new WxqyhScanStrategy().isUserBinding("scan73999", AccountUtils.getCorrectAccount(ACCOUNT_ID, null)).item1);

        // a disabled linked user is told so and keeps the link
        execute("UPDATE t_sec_user SET fenable = '0' WHERE fid = 73001");
        // A disabled user gets type=2 with the error message, and the link is kept.
        assertTrue(location(scan("scan73001")).contains("type=2&errormsg=用户已禁用"));
        assertTrue(new WxqyhScanStrategy().isUserBinding("scan73001", AccountUtils.getCorrectAccount(ACCOUNT_ID, null)).item1);

        // The invalid-code text from the provider is passed on in errormsg, and the account id and
        // #prompt stay at the end.
        String error = location(scan(null));
        assertTrue(error.startsWith(baseUrl + "/login.html?type=2&errormsg=") && error.contains("40029 invalid code")
                && error.endsWith("&accountid=" + ACCOUNT_ID + "#prompt"), error);
    }
}
