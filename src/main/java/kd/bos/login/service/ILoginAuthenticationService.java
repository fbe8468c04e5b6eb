/*
 * Codes and tickets that let a logged-in user into a trusted third-party app.
 */
package kd.bos.login.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

public interface ILoginAuthenticationService {
    Map<String, Object> generateRedirectURL(HttpServletRequest servletRequest, Account currentCenter, String sessionId);

    Map<String, Object> generateAuthorizaCode(HttpServletRequest servletRequest, Account currentCenter, String userId);

    Map<String, Object> initThirdAppsConfig(String opType, String thirdAppsConfigData);

    Map<String, Object> buildSecureAccessUrl(String redirectUri);
}
