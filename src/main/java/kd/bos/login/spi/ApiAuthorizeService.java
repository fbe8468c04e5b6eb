/*
 * The open-API authorization service: checks a /kapi/ call and tells who it runs as.
 */
package kd.bos.login.spi;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;

public interface ApiAuthorizeService {
    /**
     * A failed result with TokenErrorCode.OLD_VALIDWAY hands the call to the token flow of the login filter.
     */
    ApiCommonResult<AuthResult> auth(HttpServletRequest request, HttpServletResponse response, FilterChain chain);
}
