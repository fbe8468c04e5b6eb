/*
 * The platform SSO step for accounts whose sign-in is a third-party SSO plug-in (account source types
 * include ThridParty and the account names the plug-in bean). A browser without a session is sent to
 * the provider by LoginManage.showLoginPage; when the provider sends it back, the plug-in's result names
 * the user, who gets a session. A session whose user differs from the one the provider now names is reset.
 */
package kd.bos.login.sso;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.AllSSOHandler;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.BeanUtils;
import kd.bos.util.NetAddressUtils;

public class SSOAuth implements ISSOAuth {
    private static final Log logger = LogFactory.getLog(SSOAuth.class);
    /** 单点登录创建的会话的应用类型 */
    private static final String APP_TYPE = "sso_auth";

    /**
     * Each SSOAuth serves only the request and response it was built with, so it is made per
     * request.
     */
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public SSOAuth(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    @Override
    public SSOAuthResult auth() {
        // With no session yet, the account comes from the request itself; a null account makes
        // getHandler return null, so the step does nothing.
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        ThirdSSOAuthHandler handler = getHandler(account);
        if (handler == null) {
            return SSOAuthResult.donothing();
        }
        // Only a provider callback can open a session here; any other request without a session is
        // left untouched.
        if (isProviderReturn(handler)) {
            Map<String, String> user = getAuthUser(account, handler);
            // A failed provider check gives a null user, and set(null) collapses to DONOTHING, so
            // the browser stays without a session instead of getting an error.
            return SSOAuthResult.set(user == null ? null : createSession(account, handler, user));
        }
        return SSOAuthResult.donothing();
    }

    @Override
    public SSOAuthResult retryAuth(String sessionId) {
        // The account comes from the existing session, so that session's account decides which
        // plug-in runs.
        Account account = LoginAccountFactory.createInstanceBySession(sessionId, Optional.empty()).getAccount();
        ThirdSSOAuthHandler handler = getHandler(account);
        // A request that is not a provider callback keeps its session untouched, even for an SSO
        // account.
        if (handler == null || !isProviderReturn(handler)) {
            return SSOAuthResult.donothing();
        }
        Map<String, String> user = getAuthUser(account, handler);
        String sessionUserId = SessionDAOFactory.getSessionDAO(sessionId).getAttribute("userId");
        // 单点登录返回的用户与当前会话的用户不同时重置会话
        if (user == null || user.get("fid").equals(sessionUserId)) {
            // The provider's user map must hold fid, which is compared with the session's userId
            // attribute; equal ids keep the session, so a repeated callback for the same user
            // changes nothing.
            return SSOAuthResult.donothing();
        }
        logger.info("SSOAuth reset session of user " + sessionUserId + " for user " + user.get("fid"));
        // A reset carries no new session id; for example, a session with userId 100 and a provider
        // fid of 200 ends the current session instead of reusing it.
        return SSOAuthResult.reset();
    }

    /**
     * 账套启用第三方认证且配置了单点登录插件时的插件，否则为null
     */
    private ThirdSSOAuthHandler getHandler(Account account) {
        // Three gates, checked in order: an account exists, a plug-in bean name is configured, and
        // ThridParty is among its source types; failing any one means the account does not use
        // platform SSO.
        if (account == null || StringUtils.isBlank(account.getSsoPlugin())
                || !LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), account.getAllSourceTypes())) {
            return null;
        }
        try {
            // A RuntimeException from the bean lookup or the cast is rethrown under pluginError,
            // which SSOErrorCode.match recognises.
            return (ThirdSSOAuthHandler) BeanUtils.getBean(account.getSsoPlugin());
        } catch (RuntimeException e) {
            throw new KDException(e, SSOErrorCode.pluginError, account.getSsoPlugin());
        }
    }

    /**
     * 单点登录服务回跳：插件认得的回调，或带授权码
     */
    private boolean isProviderReturn(ThirdSSOAuthHandler handler) {
        // isNeedHandle lets the plug-in claim its own callback; otherwise any non-blank code
        // parameter counts as a provider return.
        return handler.isNeedHandle(request) || StringUtils.isNotBlank(request.getParameter("code"));
    }

    /**
     * 单点登录返回的平台用户；认证失败时为null，用户不可用时抛出单点登录错误
     */
    private Map<String, String> getAuthUser(Account account, ThirdSSOAuthHandler handler) {
        // A null or unsuccessful result is logged with the plug-in's error text and answered with
        // null, not an exception.
        UserAuthResult result = handler.getTrdSSOAuth(request, response);
        if (result == null || !result.isSucess()) {
            logger.info("SSOAuth failed: " + (result == null ? null : result.getErrDesc()));
            return null;
        }
        try {
            // The user flag is turned into text and resolved in the login language; a KDException
            // from the lookup becomes userNotFound and keeps the original message.
            return LoginUtils.getUserInfoByUserResultByType(LoginLangUtils.getLoginLanguage(request), account, result,
                    String.valueOf(result.getUser()), true);
        } catch (KDException e) {
            throw new KDException(e, SSOErrorCode.userNotFound, e.getMessage());
        }
    }

    private String createSession(Account account, ThirdSSOAuthHandler handler, Map<String, String> user) {
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        SessionParams params = new SessionParams();
        params.setMpUser(user);
        params.setLang(lang);
        params.setIP(NetAddressUtils.getRemoteHost(request));
        // copyToClient is set so that the new session's cookie reaches the browser that came back
        // from the provider.
        params.setCopyToClient(true);
        // A mobile user agent gets a MOBILE session; anything else gets WEB.
        params.setClientEnum(AgentUtil.isMobile(request) ? LoginClientEnum.MOBILE : LoginClientEnum.WEB);
        params.setAppType(APP_TYPE);
        params.setTimeOut(SessionDAO.getSessionTimeout(account.getTenantId()));
        String sessionId = SessionServiceFactory.createSessionService().createNewSession(request, response, account, params);
        // 记录票据与会话的对应，供单点登出
        handler.processSucceedLogin(request, sessionId);
        // The handler is registered under the account id only after the session exists, so lookups
        // in AllSSOHandler by that account find this plug-in.
        AllSSOHandler.putHander(account.getAccountId(), handler);
        return sessionId;
    }
}
