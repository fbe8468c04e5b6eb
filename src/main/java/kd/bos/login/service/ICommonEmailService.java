/*
 * Sends the login module's mails (password-reset links, verification codes).
 */
package kd.bos.login.service;

import java.util.Map;

import kd.bos.login.service.dto.EmailInfo;

public interface ICommonEmailService {
    /**
     * Holds "success" = "true" once the mail is sent; empty otherwise.
     */
    Map<String, Object> sendEmail(EmailInfo emailInfo);
}
