/*
 * Defines the contract that a third-party single sign-on integration implements: start the SSO
 * login, read the authentication result, and optionally handle user changes and logout. The
 * default login and logout methods share the CAS cache of CacheLoginData. processSucceedLogin
 * records each ticket against its global session id. processLogoutLogic later resolves a logout
 * request's ticket through that mapping and removes the session. So logout only succeeds for
 * tickets that were recorded at login.
 */
package kd.bos.login.thirdauth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.CacheLoginData;
import kd.bos.session.SessionManager;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ThirdSSOAuthHandler {

    public static final String KEY_CALLBACK_ACTION = "auth/callbackTrdSSO.do";
    public static final String KEY_CALLBACK_TENANT = "tenantNo";
    public static final String KEY_CALLBACK_SANDBOX = "sandboxNo";

    default String getERPCallback(HttpServletRequest servletRequest, String tenantNo, String sandboxNo) {
        // The context path is joined to the action with no separator, and the values are not
        // encoded. With site S, tenant t1 and sandbox s1, the result is S followed by
        // auth/callbackTrdSSO.do?tenantNo=t1&sandboxNo=s1.
        String site = RevProxyUtil.getURLContextPath(servletRequest);
        return String.format("%s%s?%s=%s&%s=%s", site, KEY_CALLBACK_ACTION, KEY_CALLBACK_TENANT, tenantNo, KEY_CALLBACK_SANDBOX, sandboxNo);
    }

    /**
     * 判断是否需要处理
     *
     * @param servletRequest
     * @return
     */
    default boolean isNeedHandle(HttpServletRequest servletRequest) {
        // Defaults to false, so an implementation must override this to be chosen.
        return false;
    }

    /**
     * 调用SSO登录,并重定向到SSO登录地址
     *
     * @param servletRequest
     * @param servletResponse
     * @param key
     */
    void callTrdSSOLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String key);

    /**
     * 判断换户时是否要再走SSO接口
     *
     * @param request
     * @return
     */
    default boolean isNeedSSOAuth4UserChange(HttpServletRequest request) {
        return false;
    }

    /**
     * 已登录用户换户时，拼接单点登录用户名
     *
     * @param servletRequest
     * @return
     */
    default String getSSOAccount(HttpServletRequest servletRequest) {
        return null;
    }

    /**
     * 获取单点认证结果
     *
     * @param servletRequest
     * @param servletResponse
     * @return 参考UserAuthResult
     */
    UserAuthResult getTrdSSOAuth(HttpServletRequest servletRequest, HttpServletResponse servletResponse);


    /**
     * 提交登出逻辑
     *
     * @param servletRequest
     */
    default boolean processLogoutLogic(HttpServletRequest servletRequest) {

        boolean logoutSuccessed = false;
        SingleSignOutHandler ssoHandler = SingleSignOutHandler.getSingleSignOutHandler();
        // Only a request that the sign-out handler recognises as a logout is processed; any other
        // request returns false.
        if (ssoHandler.isLogoutRequest(servletRequest)) {
            String oldTicket = ssoHandler.getLogoutTicket(servletRequest);
            String globalSessionId = CacheLoginData.getAttribute(CacheLoginData.getCASCachePreFix(), oldTicket);
            // An unknown ticket yields no session id, so nothing is removed and false is returned.
            if (StringUtils.isNotEmpty(globalSessionId)) {
                SessionManager.removeSession(globalSessionId);
                logoutSuccessed = true;
            }
        }
        return logoutSuccessed;
    }

    /**
     * 提交登录逻辑，本地缓存并将ticket和sessionId做映射记录
     *
     * @param request
     * @param globalSessionId
     */
    default void processSucceedLogin(HttpServletRequest request, String globalSessionId) {

        SingleSignOutHandler sso = SingleSignOutHandler.getSingleSignOutHandler();
        String ticket = sso.safeGetParameter(request, "ticket");
        // With no ticket parameter nothing is cached, so a later logout request can never find
        // this session.
        if (StringUtils.isNotEmpty(ticket)) {
            CacheLoginData.setAttribute(CacheLoginData.getCASCachePreFix(), ticket, globalSessionId);
        }
    }

}
