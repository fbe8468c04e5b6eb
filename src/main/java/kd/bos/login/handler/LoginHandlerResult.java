/*
 * Collects the shared outcome of a chain of login handlers for one request. Handlers set the
 * success and interrupt flags, record the latest session id, and register themselves as failed
 * client-session channels. Session validity combines the context's access-token or cookie check
 * with that failure list. The recorded session id is later used to build the request context, so
 * changeSessionId must run before createRequestContext or createGuestRequestContext. toLog copies
 * request details into the handler log just before writing it at debug level.
 */
package kd.bos.login.handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.handler.requestcontext.RequestContextManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 登录处理结果集
 */
public final class LoginHandlerResult
{
    /**
     * Shared by all results; toLog is the only place it is used, and only at debug level.
     */
    private static Log logger=  LogFactory.getLog(LoginHandlerResult.class);
    
    /** 登录处理器上下文 */
    private LoginHandlerContext context;
    /** 登录处理日志 */
    private LoginHandlerLog handlerLog;
    /** 请求上下文 */
    private RequestContextManager requestContextManager;
    /** 会话标识 */
    private String sessionId; // 当前会话号（若没有在客户端找凭证的情况下，为最后一次登录产生的会话号）
    /** 是否中断,用于终止后续的LoginHandler */
    private boolean interrupt;
    /** 是否验证成功 */
    private boolean success;
    private Map<String, String> devCustomParams;
    /** 被验证的登录用户id @deprecated */
    @Deprecated
    private String loginUserId;

    /**
     * Gets login user.
     *
     * @return the login user
     */
    public Map<String, String> getLoginUser() {
        return loginUser;
    }

    /**
     * Sets login user.
     *
     * @param loginUser the login user
     */
    public void setLoginUser(Map<String, String> loginUser) {
        this.loginUser = loginUser;
    }

    /**
     * Starts as an empty map, so getLoginUser returns null only after setLoginUser(null).
     */
    private Map<String,String> loginUser = new HashMap<>(4);

    /**
    * 跳转参数
    */
    private String redirectParams;
    /** 客户端会话验证失败的通道（如果同时存在cookie和accesstoken，那么需要判断cookie和accesstoken，而不只是validCookie） */
    private final List<ILoginHandler> clientSessionFails = new LinkedList<>();

    /**
     * 构造器
     * 
     * @param context
     *            登录处理器上下文
     */
    public LoginHandlerResult(LoginHandlerContext context)
    {
        // Each result gets its own handler log and request-context manager. Neither is ever
        // replaced, so getHandlerLog never returns null.
        this.context = context;
        this.handlerLog = new LoginHandlerLog();
        this.requestContextManager = new RequestContextManager(context);
        this.devCustomParams = new HashMap<>(8);
    }

    /**
     * 添加客户端会话验证失败的通道（accesstoken类型通道或cookie类型通道）
     */
    public final void addClientSessionFails()
    {
        // Records whichever handler the context holds at call time, so it must be called while
        // that handler is current. Repeated calls add duplicates, and any single entry makes
        // validClientSession false.
        this.clientSessionFails.add(context.getLoginHandler());
    }

    /**
     * 是否所有的客户端会话都有效，即判断是accessToken还是cookie凭证，都会有效且验证失败的通道列表为空
     * 
     * @return
     */
    public final boolean validClientSession()
    {
        // A non-blank access token takes precedence and the cookie is then ignored. For example, a
        // valid cookie with an invalid token yields false. Both branches also require that no
        // channel was recorded as failed.
        if (StringUtils.isNotBlank(context.getAccessToken()))
        {
            return context.validAccessToken() && clientSessionFails.isEmpty();
        }
        return context.validCookie() && clientSessionFails.isEmpty();
    }

    /**
     * 获取有效的客户端会话信息
     * 
     * @return
     */
    public final String getClientSession()
    {
        // Returns an empty string rather than null when the session is not valid.
        if (!validClientSession())
        {
            return "";
        }
        // The session is known valid here. The token wins whenever the context reports it valid;
        // otherwise the cookie is returned.
        if (context.validAccessToken())
        {
            return context.getAccessToken();
        }
        return context.getCookie();
    }

    /**
     * 创建请求上下文
     * 
     * @param isGuest
     *            是否是guest用户
     * @throws Exception
     */
    public void createRequestContext(boolean isGuest) throws Exception
    {
        // Uses the id last accepted by changeSessionId, which is still null if no handler has set
        // one.
        requestContextManager.createRequestContext(sessionId, isGuest);
    }

    /**
     * 创建为guest的请求上下文
     * 
     * @throws Exception
     */
    public void createGuestRequestContext() throws Exception
    {
        requestContextManager.createGuestRequestContext(sessionId);
    }

    /**
     * 获取登录处理器日志
     * 
     * @return
     */
    public LoginHandlerLog getHandlerLog()
    {
        return handlerLog;
    }

    /**
     * 输出处理日志
     */
    public void toLog()
    {
        // These values are copied at log time so the entry reflects the context as it stands when
        // logged.
        handlerLog.setAccessToken(context.getAccessToken());
        handlerLog.setCookie(context.getCookie());
        handlerLog.setPath(context.getRequestURI());
        logger.debug("NewLoginFilter-Message: " + handlerLog.toString());
    }

    /**
     * 设置终止标识
     * 
     * @param interrupt
     */
    public void setInterrupt(boolean interrupt)
    {
        this.interrupt = interrupt;
    }

    /**
     * 是否终止操作
     * 
     * @return
     */
    public boolean isInterrupt()
    {
        return this.interrupt;
    }

    /**
     * 更改会话标识
     * 
     * @param sessionId
     */
    public void changeSessionId(String sessionId)
    {
        // Null or blank ids are ignored, keeping the previous id and log entry. The log also notes
        // the simple class name of the handler that produced the accepted id.
        if (StringUtils.isNotBlank(sessionId))
        {
            this.handlerLog.setLastSession(sessionId);
            this.handlerLog.setHandlerName4lastSession(context.getLoginHandler().getClass().getSimpleName());
            this.sessionId = sessionId;
        }
    }

    /**
     * 获取会话标识
     * 
     * @return the sessionId
     */
    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * 验证结果
     * 
     * @return the success
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * 验证结果
     * 
     * @param success
     *            the success to set
     */
    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    /**
     * 获取验证通过的登录用户id，若未验证通过，为null;
     * 
     * @return the loginUserId
     * @deprecated
     */
    @Deprecated
    public String getLoginUserId()
    {
        return loginUserId;
    }

    /**
     * 设置验证通过的登录用户id，若未验证通过，为null
     * 
     * @param loginUserId
     *            the loginUserId to set
     */
    @Deprecated
    public void setLoginUserId(String loginUserId)
    {
        this.loginUserId = loginUserId;
    }

    public String getRedirectParams() {
        return redirectParams;
    }

    public void setRedirectParams(String redirectParams) {
        this.redirectParams = redirectParams;
    }
}
