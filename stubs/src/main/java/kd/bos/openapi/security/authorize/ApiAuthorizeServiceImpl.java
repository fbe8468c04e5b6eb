/*
 * Stand-in for the open-API authorization service: a call carrying its own credentials (header
 * X-Api-Token holding a live session) is authorized as that session's user; every other call is
 * answered OLD_VALIDWAY, so the login filter's token flow checks it.
 */
package kd.bos.openapi.security.authorize;

import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.service.openapi.TokenErrorCode;
import kd.bos.login.spi.ApiAuthorizeService;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.session.SessionDAOFactory;

public class ApiAuthorizeServiceImpl implements ApiAuthorizeService {

    @Override
    public ApiCommonResult<AuthResult> auth(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
        String token = request.getHeader("X-Api-Token");
        if (token == null) {
            return new ApiCommonResult<>(false, TokenErrorCode.OLD_VALIDWAY.getCode(), null);
        }
        Map<String, String> session = SessionDAOFactory.getSessionDAO(token).getAttributesAsMap();
        if (session.get("userId") == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return new ApiCommonResult<>(false, "401", null);
        }
        AuthResult result = new AuthResult();
        result.setAccountId(session.get("accountId"));
        result.setAccessToken(token);
        result.setUserInfo(java.util.Collections.singletonMap("fid", session.get("userId")));
        return new ApiCommonResult<>(true, null, result);
    }
}
