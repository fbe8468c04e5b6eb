/*
 * The third-party app extension named by the tenant setting thirdapp_ext_plugin (a bean name or class
 * implementing ThirdAppsServiceExt). Without one the built-in login page is used and nothing follows
 * the login.
 */
package kd.bos.login.service.apps.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.login.service.apps.ThirdAppsServiceExt;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;

public class ThirdAppsServiceExtImpl implements ThirdAppsServiceExt {
    private static final String PLUGIN_KEY = "thirdapp_ext_plugin";

    @Override
    public boolean hasLoginThirdAppPlugin() {
        return getPlugin() != null;
    }

    @Override
    public Map<String, Object> afterLoginApps(Long userId, String apptype, String entryRole) {
        ThirdAppsServiceExt plugin = getPlugin();
        return plugin == null ? null : plugin.afterLoginApps(userId, apptype, entryRole);
    }

    private ThirdAppsServiceExt getPlugin() {
        RequestContext ctx = RequestContext.get();
        String name = SystemPropertyUtils.getProptyByTenant(PLUGIN_KEY, ctx == null ? null : ctx.getTenantId());
        return StringUtils.isBlank(name) ? null : (ThirdAppsServiceExt) BeanUtils.getBean(name.trim());
    }
}
