/*
 * Base of the handlers that establish a login: a matching request is handled, and a handler that
 * answers it calls doResponse, which ends the chain.
 */
package kd.bos.login.handler.impl;

import kd.bos.login.handler.ILoginHandler;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;

public abstract class AbstractLoginHandler implements ILoginHandler {
    protected LoginHandlerContext context;
    protected LoginHandlerResult handlerResult;

    protected AbstractLoginHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        this.context = context;
        this.handlerResult = handlerResult;
    }

    public abstract boolean isMatch();

    protected abstract void doHandle() throws Exception;

    @Override
    public void handle() throws Exception {
        if (isMatch()) {
            doHandle();
        }
    }

    /**
     * 已应答请求，终止后续处理器
     */
    protected void doResponse() {
        handlerResult.setInterrupt(true);
    }
}
