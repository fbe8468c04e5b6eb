/*
 * Sign-in of users who arrive from a third-party app (DingTalk, WeCom, Feishu, WeLink, WeChat official
 * account) or an SSO plug-in: recognises such a request, finds the platform user and opens the session.
 */
package kd.bos.login.service.apps;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ThirdAppsService {

    /**
     * 第三方登录，返回会话ID；没有处理器认领时为null
     */
    String thirdAppLogin(HttpServletRequest request, HttpServletResponse response);

    String getThirdAppUserId(HttpServletRequest request);

    boolean isNeedThirdAppHandle(HttpServletRequest request);

    /**
     * 免登失败时转到移动端登录页
     */
    void toSendLogin(HttpServletRequest request, HttpServletResponse response);

    Map<String, Object> checkExtPlugin(HttpServletRequest servletRequest, Long userId);

    String getThirdSessionId(HttpServletRequest request, HttpServletResponse response, String thirdAppUserId);

    Map<String, String> getThirdAppUserInfo(HttpServletRequest request);

    String getThirdSessionId(HttpServletRequest request, HttpServletResponse response, Map<String, String> thirdAppUser);
}
