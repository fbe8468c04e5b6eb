/*
 * Third-party app settings of the sign-in: the user type an entry role stands for, the app type that
 * user type enters through, and the SSO entry configured for a third-party client or the enabled one
 * (third_sso_auth_config).
 */
package kd.bos.login.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.model.SSOAuthConfig;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Maps third-party entry roles to user types and app type names, and loads one SSO entry from
 * third_sso_auth_config into an SSOAuthConfig. The two mapping methods are pure and do not touch
 * the database. The lookup builds its filters from whichever arguments are non-blank.
 */
public class ThirdAppService {
    /** 从轻应用入口进入的平台用户 */
    public static final int USER_TYPE_APP = 0;
    /** 从企业微信入口进入的用户（entryRole=1） */
    public static final int USER_TYPE_WXQYH = 1;

    public static int getThirdAppUserType(String entryRole) {
        // Only the exact string "1" selects WXQYH; null, "0" or any other value gives
        // USER_TYPE_APP (0).
        return "1".equals(entryRole) ? USER_TYPE_WXQYH : USER_TYPE_APP;
    }

    public static String getThirdAppTypeByEntryRole(int userType) {
        // Only USER_TYPE_WXQYH maps to "wxqyh"; every other int, even one that is not a known
        // type, gives "sky".
        return userType == USER_TYPE_WXQYH ? "wxqyh" : "sky";
    }

    /**
     * 第三方客户端（及第三方账套，非空时）的SSO配置，或按启用状态取的SSO配置（如"1"，未指定客户端时）；没有时为null
     */
    public static SSOAuthConfig getThirdSSOAuthConfig(String clientId, String thirdAccountId, String enable) {
        // With neither a client nor an enable value there is nothing to look up, so the method
        // returns null without querying.
        if (StringUtils.isBlank(clientId) && StringUtils.isBlank(enable)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(4);
        // Client and account filters are added only when their argument is non-blank. For example,
        // ("c1", null, null) queries appid = c1 AND enable = "1".
        if (StringUtils.isNotBlank(clientId)) {
            filters.add(new QFilter("appid", "=", clientId));
        }
        if (StringUtils.isNotBlank(thirdAccountId)) {
            filters.add(new QFilter("accountid", "=", thirdAccountId));
        }
        // A blank enable defaults to "1", so a lookup by client alone matches only rows whose
        // enable is "1".
        filters.add(new QFilter("enable", "=", StringUtils.isBlank(enable) ? "1" : enable));
        DynamicObjectCollection configs = QueryServiceHelper.query("third_sso_auth_config",
                "ssoplugin, url, accountid, appid, appsecret, thirduser, userflag", filters.toArray(new QFilter[0]), "id");
        if (configs.isEmpty()) {
            return null;
        }
        DynamicObject row = configs.get(0);
        SSOAuthConfig config = new SSOAuthConfig();
        config.setSsoPlugin(row.getString("ssoplugin"));
        config.setUrl(row.getString("url"));
        config.setAccountId(row.getString("accountid"));
        config.setAppId(row.getString("appid"));
        config.setAppSecret(row.getString("appsecret"));
        config.setThirdUser(row.getString("thirduser"));
        config.setUserFlag(row.getString("userflag"));
        return config;
    }
}
