/*
 * A custom password strategy plug-in, named on a password strategy.
 */
package kd.bos.login.service;

import java.util.Map;

import kd.bos.dc.api.model.Account;

public interface PswService {
    /**
     * Checks a new password; the result holds "success" and, on failure, the message.
     */
    Map<String, Object> verifyStrategy(Account account, Long userId, String password);
}
