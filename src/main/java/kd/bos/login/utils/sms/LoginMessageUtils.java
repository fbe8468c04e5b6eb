/*
 * Settings of login verification messages.
 */
package kd.bos.login.utils.sms;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;

public class LoginMessageUtils {
    private static final int DEFAULT_MSG_TIMEOUT = 60;

    /**
     * 两次获取验证码的最短间隔（秒）：租户参数login.msg.timeout，默认60
     */
    public static int getMsgTimeout(Account account) {
        String timeout = SystemPropertyUtils.getProptyByTenant("login.msg.timeout", account.getTenantId());
        // A blank setting gives 60. Otherwise the trimmed text is parsed: " 90 " gives 90, and
        // non-numeric text throws NumberFormatException.
        return StringUtils.isBlank(timeout) ? DEFAULT_MSG_TIMEOUT : Integer.parseInt(timeout.trim());
    }
}
