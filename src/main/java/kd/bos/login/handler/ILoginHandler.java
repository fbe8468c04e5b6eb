/*
 * One step of the login-handler chain run by NewLoginFilter. A handler that answers the request marks
 * the shared LoginHandlerResult interrupted, which ends the chain.
 */
package kd.bos.login.handler;

public interface ILoginHandler {

    /**
     * 匹配时处理请求
     */
    void handle() throws Exception;
}
