/*
 * Stand-in for the open-API authorization service: a call carrying its own credentials (header
 * X-Api-Token holding a live session, or a signature of a v3 app) is authorized; every other call is
 * answered OLD_VALIDWAY, so the login filter's token flow checks it.
 */
package kd.bos.openapi.security.authorize;

import java.security.GeneralSecurityException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.openapi.TokenErrorCode;
import kd.bos.login.spi.ApiAuthorizeService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.openapi.base.restapi.RestApiThirdAppServiceImpl;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.RevProxyUtil;

public class ApiAuthorizeServiceImpl implements ApiAuthorizeService {
    private static final long SIGN_WINDOW_MILLIS = 300_000L;

    @Override
    public ApiCommonResult<AuthResult> auth(HttpServletRequest request, HttpServletResponse response, FilterChain chain) {
        String token = request.getHeader("X-Api-Token");
        if (token == null) {
            return request.getHeader("X-Api-AppId") == null
                    ? new ApiCommonResult<>(false, TokenErrorCode.OLD_VALIDWAY.getCode(), null) : authSigned(request, response);
        }
        Map<String, String> session = SessionDAOFactory.getSessionDAO(token).getAttributesAsMap();
        if (session.get("userId") == null) {
            return unauthorized(response);
        }
        AuthResult result = new AuthResult();
        result.setAccountId(session.get("accountId"));
        result.setAccessToken(token);
        result.setUserInfo(java.util.Collections.singletonMap("fid", session.get("userId")));
        return new ApiCommonResult<>(true, null, result);
    }

    /**
     * A call signed by a v3 app: X-Api-Signature is the hex HMAC-SHA256, keyed with the app's secret, of
     * "X-Api-AppId&X-Api-Timestamp" (milliseconds, within 300 s); it acts as the user named by X-Api-User
     * (user name), or by X-Api-AgentUserId (user id) as agent, in the account X-Api-AccountId (default: the first).
     */
    private ApiCommonResult<AuthResult> authSigned(HttpServletRequest request, HttpServletResponse response) {
        Account account = AccountUtils.getCorrectAccount(request.getHeader("X-Api-AccountId"), RevProxyUtil.getTenantId(request));
        String appId = request.getHeader("X-Api-AppId");
        String timestamp = request.getHeader("X-Api-Timestamp");
        String[] app = RestApiThirdAppServiceImpl.getEnabledApp(account, appId);
        if (app == null || Math.abs(System.currentTimeMillis() - NumberUtils.toLong(timestamp)) > SIGN_WINDOW_MILLIS
                || !sign(appId + "&" + timestamp, app[1]).equalsIgnoreCase(request.getHeader("X-Api-Signature"))) {
            return unauthorized(response);
        }
        AuthResult result = new AuthResult();
        result.setAccountId(account.getAccountId());
        result.setThirdId(Long.valueOf(app[0]));
        result.setThirdAppNumber(appId);
        String agentUserId = request.getHeader("X-Api-AgentUserId");
        if (StringUtils.isNumeric(agentUserId)) {
            result.setAgentUserId(Long.valueOf(agentUserId));
        } else if (request.getHeader("X-Api-User") != null) {
            result.setUserInfo(LoginUserService.getErpUserInfoByUserName(account, request.getHeader("X-Api-User"),
                    LoginLangUtils.getLoginLanguage(request).name()));
        }
        return new ApiCommonResult<>(true, null, result);
    }

    private static String sign(String content, String secret) {
        try {
            return ShaSignUtils.HMACSHA256StrByKey(content, secret);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ApiCommonResult<AuthResult> unauthorized(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return new ApiCommonResult<>(false, "401", null);
    }
}
