/*
 * Stand-in for the platform's tenant settings: JVM system properties, where "<tenantId>.<key>" overrides "<key>".
 */
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        String value = tenantId == null ? null : System.getProperty(tenantId + "." + key);
        return value != null ? value : System.getProperty(key);
    }
}
