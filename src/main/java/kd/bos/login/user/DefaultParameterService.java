/*
 * Default parameters of the login module: JVM system properties, per tenant where an account is given.
 */
package kd.bos.login.user;

import kd.bos.dc.api.model.Account;
import kd.bos.login.utils.SystemPropertyUtils;

public class DefaultParameterService {

    public static String getDefaultValueByKey(String key) {
        return System.getProperty(key);
    }

    public static String getDefaultParamsConfig(Account account, String key) {
        return SystemPropertyUtils.getProptyByTenant(key, account.getTenantId());
    }
}
