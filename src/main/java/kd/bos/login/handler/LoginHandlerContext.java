/*
 * The request a login-handler chain works on: its request and response, the credentials it carries
 * (access token, session cookie) and whether they name a live session, and the handler now running.
 */
package kd.bos.login.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;

/**
 * Everything except loginHandler is fixed at construction, so every handler in one chain sees the
 * same credentials.
 */
public class LoginHandlerContext {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String accessToken;
    private final String cookie;
    private ILoginHandler loginHandler;

    public LoginHandlerContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        String token = LoginUtils.getHeaderAccessToken(request);
        // A token in the header takes precedence over the "access_token" parameter. When both are
        // absent, the token is null.
        this.accessToken = token != null ? token : request.getParameter("access_token");
        this.cookie = LoginUtils.getKDCookieValue(request);
    }

    /**
     * Returns the request passed to the constructor; no new wrapper is created here.
     */
    public HttpServletRequest getRequestWrapper() {
        return request;
    }

    public HttpServletResponse getResponseWrapper() {
        return response;
    }

    public String getRequestURI() {
        return request.getRequestURI();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCookie() {
        return cookie;
    }

    public boolean validAccessToken() {
        // Both validity checks use verifyCookieSession with the same request and differ only in
        // the value tested. The check runs again on every call, since the result is not stored.
        return SessionUtils.verifyCookieSession(request, accessToken);
    }

    public boolean validCookie() {
        return SessionUtils.verifyCookieSession(request, cookie);
    }

    public ILoginHandler getLoginHandler() {
        return loginHandler;
    }

    /**
     * Package-private. NewLoginFilter sets it just before calling each handler's handle().
     */
    void setLoginHandler(ILoginHandler loginHandler) {
        this.loginHandler = loginHandler;
    }
}
