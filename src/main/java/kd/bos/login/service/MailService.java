/*
 * Sends login codes through the platform's message channel for mail, configured in the system
 * property msg_channel_email as JSON {smtp_host, smtp_port, user_name, password}.
 */
package kd.bos.login.service;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.actions.dto.MsgChannel;
import kd.bos.login.utils.EmailUtils;

/**
 * Sends a one-time login code by SMTP, using the mail channel held as JSON in a JVM system
 * property. Every call reads and parses that property again, so changing it takes effect on the
 * next send. Authentication depends only on whether a password is configured.
 */
public class MailService {
    private static final String BOS_LOGIN = "bos-login";

    public void sendEmailByLogin(String email, String code) {
        // If the property is absent, the method throws EmailNoOpenException before it parses
        // anything.
        String channel = System.getProperty("msg_channel_email");
        if (channel == null) {
            throw new EmailNoOpenException();
        }
        // Keys missing from the JSON come back as null.
        Map<String, String> config = JSON.parseObject(channel, new TypeReference<Map<String, String>>() {
        });
        Properties props = new Properties();
        props.put("mail.smtp.host", config.get("smtp_host"));
        props.put("mail.smtp.port", config.get("smtp_port"));
        props.put("mail.smtp.auth", String.valueOf(config.get("password") != null));
        MsgChannel msgChannel = new MsgChannel(config.get("password") != null);
        // The single user_name serves as the sender address, the display name and the SMTP login.
        msgChannel.setFromAccount(config.get("user_name"));
        msgChannel.setFromUsername(config.get("user_name"));
        msgChannel.setUsername(config.get("user_name"));
        msgChannel.setPassword(config.get("password"));
        try {
            // The subject and body come from resources; %s in the body becomes the code, for
            // example "123456".
            EmailUtils.sendEmailByMsgChannel(props, email, msgChannel, ResManager.loadKDString("邮箱验证码", "LoginAction_27", BOS_LOGIN),
                    String.format(ResManager.loadKDString("验证码：%s，来自邮箱验证码登录，5分钟有效。", "CommonEmailServiceImpl_4", BOS_LOGIN), code));
        } catch (MessagingException | UnsupportedEncodingException e) {
            // Checked mail errors are wrapped in a KDException with the login business code, and
            // the cause is kept.
            throw new KDException(e, LoginErrorCode.loginBizException, e.getMessage());
        }
    }
}
