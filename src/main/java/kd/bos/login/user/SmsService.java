/*
 * An account's message settings: the SMS configuration (JSON with the per-language signature) in the
 * tenant setting sms_config, and the channels switched on by msg_channel_<channel> = true.
 */
package kd.bos.login.user;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.SystemPropertyUtils;

public class SmsService {

    public static String getSmsConfig(Account account) {
        return SystemPropertyUtils.getProptyByTenant("sms_config", account.getTenantId());
    }

    public static boolean isMsgChannelEnable(Account account, String channel) {
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("msg_channel_" + channel, account.getTenantId()));
    }
}
