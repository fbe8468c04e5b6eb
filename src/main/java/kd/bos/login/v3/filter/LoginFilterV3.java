/*
 * Servlet filter guarding v3 open-API calls. Requests whose URI contains the OAuth access-token
 * path go straight to a new LoginAuthServlet and never reach the chain. Every other request must
 * carry an access token in its headers, which validateToken checks against the session store. On
 * success a request context is built from that session before the chain continues; on failure the
 * unauthorized payload is written instead. Any exception is written through the same WebContext,
 * so callers always get a REST-style body.
 */
package kd.bos.login.v3.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.v3.servelet.LoginAuthServlet;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.engine.WebContext;
import kd.bos.session.SessionInfo;

import org.apache.commons.lang3.StringUtils;

public class LoginFilterV3 implements Filter {
    private static final String KAPI_V3_OAUTH_ACCESS_TOKEN_URL = "/kapi/v3/oauth/access_token";

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Created before the try block so both the unauthorized response and the exception handler
        // can write through it.
        WebContext webContext = new WebContext(request, response);
        try {
            String path = request.getRequestURI();
            // A substring match, so any URI containing the token path skips token validation; the
            // token endpoint cannot require the token it is issuing.
            if (path.contains(KAPI_V3_OAUTH_ACCESS_TOKEN_URL)) {
                LoginAuthServlet loginAuthServlet = new LoginAuthServlet();
                // Handled directly and the chain is never called, so later filters and servlets do
                // not see token requests.
                loginAuthServlet.service(request, response);
                return;
            }
            String accessToken = LoginUtils.getHeaderAccessToken(request);
            AuthResult authResult = validateToken(request, accessToken);
            if (authResult.isSuccess()) {
                // The request context must be built from the session before the chain runs, so
                // downstream handlers see the caller's identity and token.
                RequestContextCreator.create((HttpServletRequest) servletRequest, accessToken, authResult.getSessionInfo(), false);
                filterChain.doFilter(servletRequest, servletResponse);
            } else {
                // Both failure kinds write the same unauthorized payload.
                webContext.getErrorResponseWrapper().writeResponse(authResult.getData());
            }
        } catch (Exception e) {
            // Any exception, including one raised by the chain or by token issuing, is turned into
            // an error response here instead of propagating to the container.
            webContext.writeException(e);
        }
    }

    /**
     * 校验token 并返回校验结果
     *
     * @param request
     * @param accessToken
     * @return
     */
    private AuthResult validateToken(HttpServletRequest request, String accessToken) {
        AuthResult authResult = new AuthResult();
        authResult.setSuccess(false);
        // Built up front because both failure branches return the same payload.
        RestApiResponse restApiResponse = getUnauthorizedData();

        // 验证token换取session
        boolean isOK = SessionUtils.verifyCookieSession(request, accessToken);
        // A token that fails cookie-session verification is rejected before any session lookup.
        if (!isOK) {
            authResult.setData(restApiResponse);
            return authResult;
        }

        // sessionInfo 信息中获取用户信息
        SessionInfo sessionInfo = SessionUtils.getSessinInfoBySessionId(accessToken);
        // A verified token is still rejected when no session is found or the session has a blank
        // user id, so a session without a user never passes.
        if (sessionInfo == null || StringUtils.isBlank(sessionInfo.getUserId())) {
            authResult.setData(restApiResponse);
            return authResult;
        }
        // The session is attached only on success; on failure only data is set.
        authResult.setSuccess(true);
        authResult.setSessionInfo(sessionInfo);
        return authResult;

    }

    /**
     * 未获得授权时返回的数据
     *
     * @return
     */
    private RestApiResponse getUnauthorizedData() {
        Map<String, Object> result = new HashMap<>(8);
        HttpStatusCode httpStatusCode = HttpStatusCode.UNAUTHORIZED;
        // error_code holds the status's numeric value as a string, matching the format
        // LoginAuthServlet uses for its errors.
        result.put("error_code", httpStatusCode.getValue() + "");
        String message = ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", "bos-login");
        result.put("error_message", message);
        return new RestApiResponse(httpStatusCode, result);
    }

    /**
     * 认证结果类
     */
    private class AuthResult {
        /**
         * 是否通过。默认为不通过
         */
        private boolean success;
        /**
         * 未通过时返回的数据
         */
        private RestApiResponse data;
        /**
         * sessionInfo 信息中获取用户信息
         */
        private SessionInfo sessionInfo;

        /**
         * Holds either a failure payload or, on success, the session used to build the request
         * context; success starts false.
         */
        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public RestApiResponse getData() {
            return data;
        }

        public void setData(RestApiResponse data) {
            this.data = data;
        }

        public SessionInfo getSessionInfo() {
            return sessionInfo;
        }

        public void setSessionInfo(SessionInfo sessionInfo) {
            this.sessionInfo = sessionInfo;
        }
    }
}
