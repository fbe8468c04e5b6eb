/*
 * Third-party app settings of the sign-in: the user type an entry role stands for, the app type that
 * user type enters through, and the SSO entry configured for a third-party client (third_sso_auth_config).
 */
package kd.bos.login.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.model.SSOAuthConfig;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ThirdAppService {
    /** 从轻应用入口进入的平台用户 */
    public static final int USER_TYPE_APP = 0;
    /** 从企业微信入口进入的用户（entryRole=1） */
    public static final int USER_TYPE_WXQYH = 1;

    public static int getThirdAppUserType(String entryRole) {
        return "1".equals(entryRole) ? USER_TYPE_WXQYH : USER_TYPE_APP;
    }

    public static String getThirdAppTypeByEntryRole(int userType) {
        return userType == USER_TYPE_WXQYH ? "wxqyh" : "sky";
    }

    /**
     * 第三方客户端（及第三方账套、插件，非空时）启用的SSO配置，没有时为null
     */
    public static SSOAuthConfig getThirdSSOAuthConfig(String clientId, String thirdAccountId, String ssoPlugin) {
        if (StringUtils.isBlank(clientId)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("client_id", "=", clientId));
        filters.add(new QFilter("enable", "=", true));
        if (StringUtils.isNotBlank(thirdAccountId)) {
            filters.add(new QFilter("accountid", "=", thirdAccountId));
        }
        if (StringUtils.isNotBlank(ssoPlugin)) {
            filters.add(new QFilter("ssoplugin", "=", ssoPlugin));
        }
        DynamicObjectCollection configs = QueryServiceHelper.query("third_sso_auth_config", "ssoplugin",
                filters.toArray(new QFilter[0]));
        if (configs.isEmpty()) {
            return null;
        }
        SSOAuthConfig config = new SSOAuthConfig();
        config.setSsoPlugin(configs.get(0).getString("ssoplugin"));
        return config;
    }
}
