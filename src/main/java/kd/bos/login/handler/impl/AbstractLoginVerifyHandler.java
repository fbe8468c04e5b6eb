/*
 * Base of the handlers that check an already logged-in request: they match only while the client
 * carries a live session, and one that answers the request calls doResponse, which ends the chain.
 */
package kd.bos.login.handler.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;

public abstract class AbstractLoginVerifyHandler extends AbstractLoginHandler {
    protected static Log logger = LogFactory.getLog(AbstractLoginVerifyHandler.class);

    protected AbstractLoginVerifyHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    public abstract boolean doMatch();

    @Override
    public final boolean isMatch() {
        return handlerResult.validClientSession() && doMatch();
    }

    protected String getClientSession() {
        return handlerResult.getClientSession();
    }
}
