/*
 * Extension of the third-party app sign-in: whether a plug-in takes over the login page, and what it
 * does once a user who came from a third-party app has logged in there.
 */
package kd.bos.login.service.apps;

import java.util.Map;

public interface ThirdAppsServiceExt {

    boolean hasLoginThirdAppPlugin();

    /**
     * 第三方应用用户在登录页登录后的处理，结果返回给登录页
     */
    Map<String, Object> afterLoginApps(Long userId, String apptype, String entryRole);
}
