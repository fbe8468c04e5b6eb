/*
 * Applies password rules at login. isLocked throws when the account is locked, and
 * verifyPSWStrategy returns the first applicable prompt. The default password is resolved first
 * from a cached value, then from an encoded tenant property, then from the default parameter
 * "default_pwd". checkDefaultPwd uses that resolution to tell whether a user still has an initial
 * password.
 */
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.util.PasswordEncryptUtil;

public class PswStrategyUtils
{
  public static final String SUCCESS = "success";

  public static Map<String, Object> isLocked(Account currentCenter, String userId)
    throws KDException
  {
    // userId must be a numeric string, or parseLong throws. The result map must hold a Boolean
    // under "isLocked".
    Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentCenter, Long.valueOf(Long.parseLong(userId)));
    Map<String, Object> lockedMap = PswStrategyService.isLocked(currentCenter, passwordStrategy, Long.parseLong(userId));
    boolean isLocked = ((Boolean)lockedMap.get("isLocked")).booleanValue();
    if (isLocked) {
      throw new KDException(LoginErrorCode.loginBizException, new Object[] { lockedMap.get("message") });
    }

    return lockedMap;
  }

  /**
   * Checks in order: initial password, strategy violation, then expiry. An empty string means
   * login may proceed.
   */
  public static String verifyPSWStrategy(Account currentCenter, Long userId, String password)
  {
    String msg = "";

    if (checkDefaultPwd(currentCenter, password)) {
      msg = String.format(ResManager.loadKDString("为保障账号安全，请完成账号验证并修改初始密码。", "LoginAction_16", "bos-login", new Object[0]), new Object[0]);

      return msg;
    }

    Map<String, Object> verifyPSWStrategyResult = PswStrategyService.verifyPSWStrategy(currentCenter, userId, password);

    // A null result or a missing "success" entry counts as passing.
    if ((verifyPSWStrategyResult != null) && (verifyPSWStrategyResult.get("success") != null) && 
      (!((Boolean)verifyPSWStrategyResult.get("success")).booleanValue())) {
      msg = String.format(ResManager.loadKDString("当前密码不符合最新密码策略，请修改密码后重新登录。", "LoginAction_26", "bos-login", new Object[0]), new Object[0]);

      return msg;
    }

    Boolean passExpired = PswStrategyService.isPassExpired(currentCenter, userId);
    if (passExpired.booleanValue()) {
      msg = String.format(ResManager.loadKDString("密码已过期，请修改密码。", "LoginAction_14", "bos-login", new Object[0]), new Object[0]);
    }
    return msg;
  }

  public static String getUserDefaultPsw(String tenantId)
  {
    // Needs a RequestContext. The cache key is the account id joined directly to
    // "login_default_pwd", and tenantId is only used in the later steps.
    String defaultPwd = DefaultPwdUtils.getDefaultPwd(RequestContext.get().getAccountId() + "login_default_pwd");
    if (StringUtils.isNotEmpty(defaultPwd)) {
      return defaultPwd;
    }

    String defaultPsw = SystemPropertyUtils.getProptyByTenant("login_default_pwd", tenantId);
    // The tenant property holds an encoded value, which is decoded before use.
    if (StringUtils.isNotEmpty(defaultPsw))
      defaultPsw = Encrypters.decode(defaultPsw);
    else {
      defaultPsw = DefaultParameterService.getDefaultValueByKey("default_pwd");
    }
    return defaultPsw;
  }

  public static String getEncryptedUserDefaultPsw(String tenantId) {
    String defaultPsw = getUserDefaultPsw(tenantId);

    // Applies the salted encryption to whichever default password was resolved.
    return PasswordEncryptUtil.getEncryptePasswordWithSalt(defaultPsw);
  }

  public static boolean checkDefaultPwd(Account currentCenter, String password) {
    // Compares the password against both the built-in default and the tenant-resolved default, and
    // either match counts. Empty defaults never match.
    String defaultPwd = DefaultParameterService.getDefaultValueByKey("default_pwd");
    boolean matchesDefault = (StringUtils.isNotEmpty(defaultPwd)) && (defaultPwd.equals(password));

    String mcDefaultPwd = getUserDefaultPsw(currentCenter.getTenantId());
    boolean matchesMcDefault = (StringUtils.isNotEmpty(mcDefaultPwd)) && (mcDefaultPwd.equals(password));

    return (matchesDefault) || (matchesMcDefault);
  }
}
