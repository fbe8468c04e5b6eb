/*
 * Whether a tenant runs in the global (overseas) deployment: tenant setting global_deploy is "true".
 */
package kd.bos.login.util;

import kd.bos.login.utils.SystemPropertyUtils;

public class GlobalDeployUtils {

    public static boolean isGlobalDeploy(String tenantId) {
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("global_deploy", tenantId));
    }
}
