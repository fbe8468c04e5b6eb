/*
 * Sends the login module's mails through ICommonEmailService to a GreenMail SMTPS server on a
 * dynamic port. The @BeforeAll step installs DummySSLSocketFactory as the JVM's SSL socket
 * provider, so the mail client accepts GreenMail's certificate. It then starts the server with the
 * sender account, writes bos_svc_sender_email through smtpSetting, which needs the port and so
 * must run after start, and seeds user 58001. Both tests share one server, so received messages
 * accumulate across them.
 */
package kd.bos.login.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Security;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import kd.bos.login.WebAppTestSupport;
import kd.bos.login.service.dto.EmailInfo;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The login module's mails through the channel of bos_svc_sender_email, against GreenMail.
 */
class CommonEmailServiceTest extends WebAppTestSupport {
    private static GreenMail greenMail;

    @BeforeAll
    static void smtp() throws Exception {
        // Has to be set before the first SSL connection, because the JVM reads this property when
        // it creates the default socket factory.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
        greenMail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        greenMail.setUser("noreply@example.com", "noreply@example.com", "mailpw");
        greenMail.start();
        smtpSetting();
        execute("MERGE INTO t_sec_user (fid, fusername, femail, fenable) KEY (fid) VALUES (58001, 'mailuser', 'mailuser@example.com', '1')");
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
        System.clearProperty("bos_svc_sender_email");
    }

    /**
     * Invokes sendEmail by service name and returns its result map, which holds "success" when
     * sent and is empty when the call is refused. A null template with a URL sends the reset-link
     * mail. Template 10011 instead puts the URL field into the mail as a code.
     */
    private static Map<?, ?> send(String receiver, String template, String url) {
        EmailInfo info = new EmailInfo();
        info.setReceiverEmail(receiver);
        info.setTemplateCode(template);
        info.setUrl(url);
        return (Map<?, ?>) DispatchServiceHelper.invokeBOSService("com-service", "ICommonEmailService", "sendEmail", info);
    }

    @Test
    void resetLinkAndCodeMailsReachTheMailbox() throws Exception {
        context(null, null);
        // Fixes the language to zh_CN, so the subjects asserted below come from the Chinese
        // templates.
        kd.bos.context.RequestContext.get().setLang(kd.bos.lang.Lang.zh_CN);
        // The reset mail must contain both the username mailuser and the reset URL. The second
        // mail, sent with template 10011, must contain 654321.
        assertEquals("true", send("mailuser@example.com", null, "http://localhost:8080/reset?t=1").get("success"));
        assertEquals("true", send("mailuser@example.com", "10011", "654321").get("success"));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("账号密码重置", received[0].getSubject());
        String reset = (String) ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent();
        assertTrue(reset.contains("mailuser") && reset.contains("http://localhost:8080/reset?t=1"), reset);
        String code = (String) ((MimeMultipart) received[1].getContent()).getBodyPart(0).getContent();
        assertTrue(code.contains("654321"), code);

        // A blank receiver gets an empty map, and so does a send without sender settings.
        // smtpSetting is restored in finally so the other test can still send.
        assertTrue(send(" ", null, "x").isEmpty());
        System.clearProperty("bos_svc_sender_email");
        try {
            assertTrue(send("mailuser@example.com", null, "x").isEmpty());
        } finally {
            smtpSetting();
        }
    }

    @Test
    void loginCodeByMailThroughTheLoginAction() throws Exception {
        // Turning off the verify-code requirement lets sendMessage, posted through
        // SmsLoginTest.post with factor email, send its code by mail directly.
        System.setProperty("bos_svc_login_needVerifyCode", "false");
        int before = greenMail.getReceivedMessages().length;
        try {
            java.util.Map<String, String> form = new java.util.HashMap<>();
            form.put("username", "mailuser@example.com");
            form.put("factor", "email");
            assertEquals(Boolean.TRUE, kd.bos.login.actions.SmsLoginTest.post("sendMessage", form).json().get("success"));
        } finally {
            System.clearProperty("bos_svc_login_needVerifyCode");
        }
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(before + 1, received.length);
        assertEquals("邮箱验证码", received[before].getSubject());
    }

    private static void smtpSetting() {
        System.setProperty("bos_svc_sender_email", "{\"sender_email_smtp_host\":\"localhost\",\"sender_email_smtp_port\":\""
                + greenMail.getSmtps().getPort() + "\",\"sender_email_user_name\":\"noreply@example.com\","
                + "\"sender_email_user_code\":\"mailpw\"}");
    }
}
