/*
 * Drives SMS login end to end through the running web app: a local SmsGateway receives every text,
 * and a test reads the code back from it and posts it to smsLogin. Class setup starts that
 * gateway, points login.sms.gateway.url at it, sets bos_svc_login_needVerifyCode to false, and
 * seeds six users and an IP rule; class teardown stops the gateway and clears both properties. The
 * tests share the gateway's messages, the database and the log records, so counts are taken
 * relative to the state seen at the start of each check.
 */
package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.service.LogServiceImpl;
import kd.bos.login.WebAppTestSupport;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.standin.SmsGateway;

/**
 * A code by SMS from the login page's actions, and the login it opens; its login and
 * logout records.
 */
public class SmsLoginTest extends WebAppTestSupport {
    private static SmsGateway gateway;

    @BeforeAll
    static void data() throws Exception {
        // Port 0, so the gateway binds a free port and its URL is read back from it after start.
        gateway = new SmsGateway(0);
        gateway.start();
        System.setProperty("login.sms.gateway.url", gateway.getUrl());
        System.setProperty("bos_svc_login_needVerifyCode", "false");
        // Users are merged by fid. Of note: 59003 has no phone, 59007 is disabled, and 59008 is
        // disabled later by its own test. The plain INSERT ties user 59002 to address 10.1.1.1.
        execute("MERGE INTO t_sec_user (fid, fusername, ftruename, fphone, fenable) KEY (fid) VALUES "
                        + "(59001, 'smsuser', 'Sms User', '13900059001', '1'), (59002, 'ipuser', 'Ip User', '13900059002', '1'), "
                        + "(59003, 'nophone', 'No Phone', null, '1'), (59004, 'wronguser', 'Wrong User', '13900059004', '1'), "
                        + "(59007, 'offuser', 'Off User', '13900059007', '0'), (59008, 'lateoff', 'Late Off', '13900059008', '1')",
                "INSERT INTO t_sec_ipcontrol (fuserid, fip) VALUES (59002, '10.1.1.1')");
    }

    @AfterAll
    static void stop() {
        gateway.stop();
        System.clearProperty("login.sms.gateway.url");
        System.clearProperty("bos_svc_login_needVerifyCode");
    }

    public static Response post(String action, Map<String, String> form) throws Exception {
        // Every form starts with accountId=100001. Values are URL-encoded and keys are not, so
        // keys must be plain text.
        StringBuilder body = new StringBuilder("accountId=" + ACCOUNT_ID);
        for (Map.Entry<String, String> entry : form.entrySet()) {
            body.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // For example, sendMessage is posted to /auth/sendMessage.do as a urlencoded form.
        return call("POST", "/auth/" + action + ".do", headers, body.toString());
    }

    private static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<>();
        // Takes key, value pairs in order; an odd count throws ArrayIndexOutOfBoundsException when
        // it reads the last key's value.
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    static String sendCode(String phone) throws Exception {
        Map<String, Object> sent = post("sendMessage", form("username", phone)).json();
        assertEquals(Boolean.TRUE, sent.get("success"), sent.toString());
        List<String> texts = gateway.getMessages(phone);
        // Takes the latest text sent to that phone and keeps the six digits after its leading
        // non-digit text: "Code: 123456." gives "123456". A text without such six digits comes
        // back unchanged.
        return texts.get(texts.size() - 1).replaceAll("\\D*(\\d{6}).*", "$1");
    }

    @Test
    void codeBySmsLogsTheUserInAndIndexOpens() throws Exception {
        // Counting before and after keeps the +1 check true whatever earlier tests logged; one
        // send adds exactly one record.
        int logs = LogServiceImpl.getRecords().size();
        String code = sendCode("13900059001");
        assertEquals(logs + 1, LogServiceImpl.getRecords().size());

        Response login = post("smsLogin", form("username", "13900059001", "smsCode", code));
        Map<String, Object> answer = login.json();
        // errorcode 0 and RedirectURL index.html mark a successful login, and the session cookie
        // it sets must then open the console page.
        assertEquals(0, answer.get("errorcode"), login.body);
        assertEquals("index.html", answer.get("RedirectURL"));
        assertEquals("Sms User", answer.get("username"));
        String cookie = login.sessionCookie();
        assertNotNull(cookie);

        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        Response index = call("GET", "/index.html?formId=pc_main_console", headers, null);
        assertEquals(200, index.status, index.body);
        assertTrue(index.body.contains("id=\"portal\""));

        // After logout, this user's LogInAppInfo records are read as "opName clientType". Exactly
        // two must be there, in order: the login (LOGINLOGMULTILANG_0) and the logout
        // (LOGINLOGMULTILANG_2), both from WEB.
        call("GET", "/auth/logout.do", headers, null);
        List<String> ops = new ArrayList<>();
        for (AppLogInfo record : LogServiceImpl.getRecords()) {
            if (Long.valueOf(59001).equals(record.getUserID()) && record instanceof LogInAppInfo) {
                ops.add(record.getOpName() + " " + record.getClientType());
            }
        }
        assertEquals(Arrays.asList("LOGINLOGMULTILANG_0 WEB", "LOGINLOGMULTILANG_2 WEB"), ops);
    }

    /** A sender plug-in whose channel is down. */
    public static class DownSender implements kd.bos.login.utils.sms.SMSSender {
        @Override
        public boolean sendMessage(String mobile, String message) {
            return false;
        }
    }

    @Test
    void failedSendsNameTheirCause() throws Exception {
        execute("MERGE INTO t_sec_user (fid, fusername, fphone, fenable) KEY (fid) VALUES (59005, 'nogateway', '13900059005', '1'), "
                + "(59006, 'downsender', '13900059006', '1')");
        // Cleared in finally, so a failed assertion doesn't leave later sends on the failing
        // sender.
        System.setProperty("login.sms.sender", DownSender.class.getName());
        try {
            Map<String, Object> thirdParty = post("sendMessage", form("username", "13900059006")).json();
            assertTrue(thirdParty.get("msg").toString().contains("第三方短信渠道"), thirdParty.toString());
        } finally {
            System.clearProperty("login.sms.sender");
        }
        // Without the gateway property the default sender sends nothing, and the answer must
        // mention network permission. finally restores the URL for the other tests.
        System.clearProperty("login.sms.gateway.url");
        try {
            Map<String, Object> network = post("sendMessage", form("username", "13900059005")).json();
            assertTrue(network.get("msg").toString().contains("网络权限"), network.toString());
        } finally {
            System.setProperty("login.sms.gateway.url", gateway.getUrl());
        }
    }

    @Test
    void throttleWrongCodesAndIpControl() throws Exception {
        // A second request at once falls inside the minimum interval (login.msg.timeout, 60
        // seconds by default), so it is refused.
        sendCode("13900059004");
        Map<String, Object> again = post("sendMessage", form("username", "13900059004")).json();
        assertEquals(Boolean.FALSE, again.get("success"));
        assertTrue(again.get("msg").toString().contains("秒内仅能获取一次验证码"));

        // Five wrong codes in a row; after them, even the last code actually sent to this phone
        // must be refused.
        for (int i = 0; i < 5; i++) {
            Map<String, Object> wrong = post("smsLogin", form("username", "13900059004", "smsCode", "000000x")).json();
            assertEquals(Boolean.FALSE, wrong.get("success"));
        }
        int sentBefore = gateway.getMessages("13900059004").size();
        assertEquals(Boolean.FALSE, post("smsLogin", form("username", "13900059004", "smsCode",
                gateway.getMessages("13900059004").get(sentBefore - 1).replaceAll("\\D*(\\d{6}).*", "$1"))).json().get("success"));

        // A user without a phone still gets success. The gateway must hold no text for a null
        // phone that is null or "null".
        Map<String, Object> noPhone = post("sendMessage", form("username", "nophone")).json();
        assertEquals(Boolean.TRUE, noPhone.get("success"));
        assertTrue(gateway.getMessages(null).stream().noneMatch(text -> text == null || text.equals("null")));

        String code = sendCode("13900059002");
        Map<String, Object> refused = post("smsLogin", form("username", "13900059002", "smsCode", code)).json();
        assertTrue(String.valueOf(refused.get("msg")).contains("IP管控"), refused.toString());
    }

    @Test
    void disabledUsersGetNoCodeAndNoSession() throws Exception {
        // A disabled user gets the same success answer, yet no text reaches the gateway.
        assertEquals(Boolean.TRUE, post("sendMessage", form("username", "13900059007")).json().get("success"));
        assertTrue(gateway.getMessages("13900059007").isEmpty());

        String code = sendCode("13900059008");
        // Disabling the user after the code was sent tests the login step itself. The answer must
        // report the account as missing, and no session cookie may be set.
        execute("UPDATE t_sec_user SET fenable = '0' WHERE fid = 59008");
        Response login = post("smsLogin", form("username", "13900059008", "smsCode", code));
        assertTrue(String.valueOf(login.json().get("msg")).contains("账号在系统中不存在"), login.body);
        assertNull(login.sessionCookie());
    }
}
