/*
 * Binds the request context of the session a handler chain settled on to the current thread.
 */
package kd.bos.login.handler.requestcontext;

import kd.bos.context.RequestContextCreator;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.utils.SessionUtils;
import kd.bos.session.SessionInfo;

/**
 * Holds only the chain's context, whose request is the one the new request context is built on.
 */
public class RequestContextManager {
    private final LoginHandlerContext context;

    public RequestContextManager(LoginHandlerContext context) {
        this.context = context;
    }

    /**
     * 按会话创建请求上下文；会话不存在时不创建
     */
    public void createRequestContext(String sessionId, boolean isGuest) {
        // If no session matches the id, this method does nothing and raises no error.
        SessionInfo sessionInfo = SessionUtils.getSessinInfoBySessionId(sessionId);
        if (sessionInfo != null) {
            // The last argument is the negation of isGuest, so a guest context passes false.
            RequestContextCreator.create(context.getRequestWrapper(), sessionId, sessionInfo, !isGuest);
        }
    }

    public void createGuestRequestContext(String sessionId) {
        // A shorthand for createRequestContext with isGuest set to true.
        createRequestContext(sessionId, true);
    }
}
