/*
 * Opens login sessions.
 */
package kd.bos.login.service.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.session.dto.SessionParams;

/**
 * The implementation from SessionServiceFactory reads the request's parameters and agent, so
 * request must be non-null, while response may be null.
 */
public interface SessionService {

    /**
     * 为参数中的用户创建会话，返回会话ID
     */
    String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, SessionParams params);
}
