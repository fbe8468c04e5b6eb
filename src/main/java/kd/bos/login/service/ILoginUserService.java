/*
 * User services of the login module offered to other modules.
 */
package kd.bos.login.service;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.service.dto.AppType;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.login.service.dto.LoginUserDTO;

/**
 * Declares the user services the login module offers other modules: password reset and activation,
 * the AppType of a session, URL whitelist checks, secure guest or access links built from loose
 * strings or a BuildSecureUrlParam, a user count, and a password check that returns a map. The
 * interface holds no logic of its own.
 */
public interface ILoginUserService {
    boolean resetUserPassword(LoginUserDTO loginUserDTO);

    boolean activeUser(Account currentCenter, LoginUserDTO loginUserDTO);

    AppType getAppTypeFromSession(String sessionId);

    boolean checkWhitelistUrl(String url);

    String buildSecureGuestUrl(String url, String paramName, String paramValue);

    String buildSecureGuestUrl(BuildSecureUrlParam params);

    String buildSecureAccessUrl(BuildSecureUrlParam params);

    int getYdayOnlineUserNum();

    Map<String, Object> authByPwd(Long userId, String userName, String userPassword);
}
