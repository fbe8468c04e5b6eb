/*
 * Sends one email to a receiver address, either a password-reset link or a verification code,
 * using sender settings read as JSON from the "bos_svc_sender_email" system property. sendEmail
 * looks up the ERP user by the receiver address in the current request's account and language, and
 * builds the subject and body from the template code. It then turns the JSON config into
 * SMTP-over-SSL properties and a sender channel with a decrypted password, and hands both to
 * EmailUtils. The result map gets "success"="true" only when the send call returns without
 * throwing; every other path returns an empty map.
 */
package kd.bos.login.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.dto.MsgChannel;
import kd.bos.login.service.ICommonEmailService;
import kd.bos.login.service.dto.EmailInfo;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.util.AESGcmUtils;
import kd.bos.login.utils.EmailUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonEmailServiceImpl implements ICommonEmailService {

	private static Log logger = LogFactory.getLog(CommonEmailServiceImpl.class);
	private static final String BOS_LOGIN = "bos-login";
	
	/**
	 * Code 10010 selects the account-change verification text and 10011 the email-login
	 * verification text; any other code, null included, falls through to the password-reset link.
	 */
	private static final String TEMPLATECODE_10010 = "10010";
	private static final String TEMPLATECODE_10011 = "10011";

	@Override
	public Map<String, Object> sendEmail(EmailInfo emailInfo) {
		// 返回所需参数 success
		Map<String, Object> result = new HashMap<>(8);
		// An empty map tells the caller nothing was sent, because "success" is absent.
		if(emailInfo==null || StringUtils.isBlank(emailInfo.getReceiverEmail())) {
			return result;
		}
		// 获取发送邮件的渠道
		String channelStr = System.getProperty("bos_svc_sender_email");
		// Without a configured sender channel there is nothing to send through, so the method
		// stops before any user lookup.
		if(StringUtils.isBlank(channelStr)) {
			return result;
		}
		//获取邮箱对应用户名
		Map<String, String> userMap = LoginUserService.getErpUserInfoByEmail(
				AccountUtils.getAccountById(RequestContext.get().getAccountId()), emailInfo.getReceiverEmail(),
				RequestContext.get().getLang().name());
		// An empty user lookup yields "" here, so the greeting still formats.
		String userName = getUserName(userMap);
		String subject = getSubject(emailInfo);
		String templateMsg = getTemplateMsg(emailInfo, userName);

		try {
			//转化渠道
			Map<String, String> config = (Map<String, String>) JSONUtils.cast(channelStr, HashMap.class);
			MsgChannel msgChannel = getMsgChannel(config);
			Properties props = getEmailProperties(config);
			// 发送邮件
			String email = getUserEmail(userMap);
			// If the matched user record has no "femail" value, the address the caller supplied is
			// used instead.
			if (StringUtils.isBlank(email)) {
				email = emailInfo.getReceiverEmail();
			}
			EmailUtils.sendEmailByMsgChannel(props, email, msgChannel, subject,
					templateMsg);
			result.put("success", "true");
		} catch (AuthenticationFailedException e) {
			logger.info("认证失败：请检查用户名/密码或启用SMTP访问权限", e);
		} catch (MessagingException e) {
			logger.info("邮件发送失败：", e);
		} catch (Exception e) {
			logger.info("邮件发送失败：", e);
		}
		return result;

	}

	private Properties getEmailProperties(Map<String, String> config) {
		/**
		 * SSL 连接配置
		 */
		Properties props = new Properties();
		String smtpHost = config.get("sender_email_smtp_host");
		props.put("mail.smtp.host", smtpHost);
		
		String port = config.get("sender_email_smtp_port");
		// When no port is configured, neither port property is set and JavaMail's default applies;
		// a non-numeric port makes parseInt throw, which sendEmail catches.
		if(port != null) {
			int smtpPort = Integer.parseInt(port);
			props.put("mail.smtp.port", smtpPort);
	    	props.put("mail.smtp.socketFactory.port", smtpPort);
		}
		props.put("mail.smtp.ssl.enable", "true");
    	props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
    	props.put("mail.smtp.auth", "true");
    	// With fallback disabled, a failed SSL socket is not retried as a plain socket.
    	props.put("mail.smtp.socketFactory.fallback", "false");
		
		// Both connect and read timeouts are 10000 ms, so a stalled server fails the send after
		// about 10 seconds.
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		props.put("java.net.preferIPv4Stack", "true");
		return props;
	}

	private MsgChannel getMsgChannel(Map<String, String> config) {
		/*
		 * 根据渠道配置构造发件账号信息
		 */
		String userName = config.get("sender_email_user_name");
		// One configured name serves as the from address, the display name and the SMTP login.
		MsgChannel msgChannel = new MsgChannel(true);
		msgChannel.setAuth(true);
		msgChannel.setFromAccount(userName);// 邮件的来源以及回复
		msgChannel.setFromUsername(userName);// 邮件来源的显示名
		msgChannel.setUsername(userName);// 登录到SMTP服务器的用户名
		String pw = getPasswordStr(config);
		msgChannel.setPassword(pw);// 登录到SMTP服务器的密码
		return msgChannel;
	}


	private String getUserName(Map<String, String> userMap) {
		if (MapUtils.isEmpty(userMap)) {
			return "";
		}
		// A non-empty map without "username" returns null, which String.format renders as "null".
		return userMap.get("username");
	}

	private String getUserEmail(Map<String, String> userMap) {
		if (MapUtils.isEmpty(userMap)) {
			return "";
		}
		return userMap.get("femail");
	}
	private String getTemplateMsg(EmailInfo emailInfo, String userName) {
		String templateMsg = ResManager.loadKDString(
				"<p>尊敬的 %1$s ：&nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;如您的密码已遗忘，点击下方链接进入重置，</p><p>并妥存您的用户名和密码。&nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此邮件无需回复。感谢您的支持。&nbsp;&nbsp;"
						+ "</p><p><a href=\"%2$s\" target=\"_blank\">%3$s</a><br></p>",
				"CommonEmailServiceImpl_1", BOS_LOGIN);
		// The URL fills both %2$s and %3$s, so the link target and its visible text are the same;
		// for the verification codes below, getUrl() carries the code itself, e.g. code 10011 with
		// url "482913" gives the login text containing 482913.
		templateMsg = String.format(templateMsg, userName, emailInfo.getUrl(), emailInfo.getUrl());
		if (TEMPLATECODE_10010.equals(emailInfo.getTemplateCode())) {
			templateMsg = String.format(ResManager.loadKDString("验证码：%s，来自修改个人账号信息。",
					"CommonEmailServiceImpl_3", BOS_LOGIN), emailInfo.getUrl());
		} else if (TEMPLATECODE_10011.equals(emailInfo.getTemplateCode())) {
			templateMsg = String.format(ResManager.loadKDString("验证码：%s，来自邮箱验证码登录，5分钟有效。",
					"CommonEmailServiceImpl_4", BOS_LOGIN), emailInfo.getUrl());
		}
		return templateMsg;
	}

	/**
	 * The subject follows the same template-code choice as the body, so the two always match.
	 */
	private String getSubject(EmailInfo emailInfo) {
		String subject = ResManager.loadKDString("账号密码重置", "ResetPasswordAction_46", BOS_LOGIN);
		if (TEMPLATECODE_10010.equals(emailInfo.getTemplateCode())) {
			subject = ResManager.loadKDString("账号信息变更验证码", "CommonEmailServiceImpl_2", BOS_LOGIN);
		} else if (TEMPLATECODE_10011.equals(emailInfo.getTemplateCode())) {
			subject = ResManager.loadKDString("邮箱验证码", "LoginAction_27", BOS_LOGIN);
		}
		return subject;
	}


	/**
	 * Decrypts the configured password with AES-GCM, using a key from the
	 * "svc_sender_email_key_str" system property that is first decoded if Encrypters reports it as
	 * encrypted.
	 */
	private String getPasswordStr(Map<String, String> config) {
		String pw = config.get("sender_email_user_code");
		try {
			// 获取AES key
			String aesKey = System.getProperty("svc_sender_email_key_str");
			// 密钥若已加密则先解密
			if (kd.bos.encrypt.Encrypters.isEncrypted(aesKey)) {
				aesKey = kd.bos.encrypt.Encrypters.decode(aesKey);
			}
			pw = AESGcmUtils.decryptGCM(aesKey, pw);
		} catch (Exception e) {
			logger.info("CommonEmailServiceImpl#getPasswordStr", e);
		}
		return pw;
	}
}
