/*
 * Tenant settings for the login module.
 */
package kd.bos.login.utils;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
    }
}
