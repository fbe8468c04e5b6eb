/*
 * Sends an HTML email through a message channel's mail account and masks email addresses for
 * display. sendEmailByMsgChannel builds a Session from the caller's Properties. Its Authenticator
 * reads the credentials from the MsgChannel only when the mail provider asks for them. The method
 * then builds a one-part multipart message and sends it with Transport.send. maskEmail stands
 * alone and only works on strings.
 */
package kd.bos.login.utils;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import kd.bos.encrypt.Encrypters;
import kd.bos.login.actions.dto.MsgChannel;

/**
 * 工具类
 */
public class EmailUtils {

	public static void sendEmailByMsgChannel(Properties props, String email, MsgChannel msgChannel, String subject,
			String templateMsg) throws MessagingException, UnsupportedEncodingException {
		// When the channel does not require auth, the callback returns an empty user name and an
		// empty password. A stored password without the encryption prefix is passed through as it
		// is.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				String userName = "";
				String pw = "";
				if (msgChannel.isAuth()) {
					pw = msgChannel.getPassword();
					userName = msgChannel.getUsername();
				}
				String pwAfterDcode = "";
				if (kd.bos.dataentity.utils.StringUtils.isNotBlank(pw)) {
					// 带加密前缀的密码需要先解密
					pwAfterDcode = pw.startsWith("d@f*g:") ? Encrypters.decode(pw) : pw;
				}
				return new PasswordAuthentication(userName, pwAfterDcode);
			}
		});

		session.setDebug(false);
		MimeMessage msg = new MimeMessage(session);
		// The two-argument InternetAddress constructor encodes the sender's display name, which is
		// where UnsupportedEncodingException can come from.
		msg.setFrom(new InternetAddress(msgChannel.getFromAccount(), msgChannel.getFromUsername()));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email));

		MimeBodyPart mbp = new MimeBodyPart();

		String contentType = "text/html;charset=UTF-8";

		// 将邮件的头设置成回车换行危险字符替换
		msg.setSubject(SecurityUtils.replaceCrlf(subject));
		// Only the subject goes through replaceCrlf. The template body is set exactly as given, as
		// UTF-8 HTML.
		mbp.setContent(templateMsg, contentType);
		Multipart mp = new MimeMultipart();
		mp.addBodyPart(mbp);
		msg.setContent(mp);
		msg.setSentDate(new Date());
		// Transport.send connects, authenticates through the Authenticator above and sends in one
		// call. Any failure reaches the caller as a MessagingException.
		Transport.send(msg);
	}

	/**
	 * 对邮箱做脱敏处理，格式为aa****@hotmail.com
	 * 
	 * @param email
	 *            原邮箱
	 * @return 脱敏后的邮箱
	 */
	public static String maskEmail(String email) {
		if (StringUtils.isEmpty(email)) {
			return email;
		}

		// split drops trailing empty strings, so "abc@" gives one part and is returned unchanged,
		// as is "a@b@c" with three parts. "@x.com" gives two parts and becomes "****@x.com".
		String[] split = email.split("@");
		// 不合法则直接返回
		if (split.length != 2) {
			return email;
		}

		String startEmail = split[0];
		String preEmail = startEmail.length() <= 2 ? startEmail : startEmail.substring(0, 2);

		return preEmail + "****" + "@" + split[1];
	}

}
