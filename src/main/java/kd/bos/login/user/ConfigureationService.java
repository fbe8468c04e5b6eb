/*
 * An account's common login parameters: the tenant settings "<tenantId>.common.<key>", or
 * "common.<key>" for all tenants.
 */
package kd.bos.login.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dc.api.model.Account;

public class ConfigureationService {
    private static final String PREFIX = "common.";

    public static Map<String, Object> getCommonParameters(Account account) {
        Map<String, Object> params = new HashMap<>(8);
        // For example, tenant 7 gives the prefix "7.common.".
        String tenantPrefix = account.getTenantId() + "." + PREFIX;
        for (String name : System.getProperties().stringPropertyNames()) {
            // A common.* property fills a key only when it is still absent, while a tenant
            // property always overwrites. So the tenant value wins in either order: "common.x=a"
            // with "7.common.x=b" gives x=b.
            if (name.startsWith(PREFIX) && !params.containsKey(name.substring(PREFIX.length()))) {
                params.put(name.substring(PREFIX.length()), System.getProperty(name));
            } else if (name.startsWith(tenantPrefix)) {
                params.put(name.substring(tenantPrefix.length()), System.getProperty(name));
            }
        }
        return params;
    }
}
