/*
 * Stand-in for the platform's request-context builder: binds a context made from a session to the thread.
 */
package kd.bos.context;

import javax.servlet.http.HttpServletRequest;

import kd.bos.lang.Lang;
import kd.bos.session.SessionInfo;

public class RequestContextCreator {

    public static void create(HttpServletRequest request, String globalSessionId, SessionInfo sessionInfo) {
        create(request, globalSessionId, sessionInfo, true);
    }

    public static void create(HttpServletRequest request, String globalSessionId, SessionInfo sessionInfo, boolean checkSession) {
        RequestContext ctx = new RequestContext();
        ctx.setGlobalSessionId(globalSessionId);
        ctx.setAccountId(sessionInfo.getAccountId());
        ctx.setTenantId(sessionInfo.getTenantId());
        ctx.setUserId(sessionInfo.getUserId());
        ctx.setUserName(sessionInfo.getUserName());
        ctx.setClient(sessionInfo.getClient());
        ctx.setLang(Lang.from(sessionInfo.getLanguage()));
        RequestContext.set(ctx);
    }

    /**
     * A context for work done on behalf of a session outside a request.
     */
    public static void createForOnlySesssion(String globalSessionId, SessionInfo sessionInfo, String client) {
        create(null, globalSessionId, sessionInfo, false);
        RequestContext.get().setClient(client);
    }
}
