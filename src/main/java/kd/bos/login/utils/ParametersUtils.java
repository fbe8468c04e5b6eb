/*
 * Reads account-level common parameters and per-user info maps through LocalCacheUtils, keyed by
 * account id. Common parameters are loaded from ConfigureationService on a cache miss and then
 * served from the cache. User entries are stored, read and removed by callers under
 * "<accountId>_USER_<userKey>". closeAdminTips reads a system custom parameter instead.
 */
package kd.bos.login.utils;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.ConfigureationService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParametersUtils
{
  private static final String COMMON_PARAMETERS = "_commonparameters";
  private static final String USER_KEYS = "_USER_";
  private static Log logger = LogFactory.getLog(ParametersUtils.class);

  public static String getCommonStringParameters(Account currentCenter, String key) {
    String returnValue = null;
    Map<String, Object> commonParameters = getCommonParameters(currentCenter);
    // Non-String values yield null here, whereas the (account, key) overload converts them with
    // String.valueOf.
    if ((commonParameters != null) && ((commonParameters.get(key) instanceof String))) {
      returnValue = (String)commonParameters.get(key);
    }
    return returnValue;
  }

  public static Map<String, Object> getCommonParameters(Account currentCenter) {
    Map<String, Object> commonParameters = null;
    // currentCenter must not be null. A null map from the service is also put into the cache, and
    // the next call still sees a miss and reloads.
    Object cached = LocalCacheUtils.get(currentCenter.getAccountId() + COMMON_PARAMETERS);
    if (cached != null) {
      commonParameters = (Map)cached;
    } else {
      commonParameters = ConfigureationService.getCommonParameters(currentCenter);
      LocalCacheUtils.put(currentCenter.getAccountId() + COMMON_PARAMETERS, commonParameters);
    }
    return commonParameters;
  }

  public static String getCommonParameters(Account currentCenter, String key)
  {
    Map<String, Object> commonParameters = getCommonParameters(currentCenter);
    if ((commonParameters != null) && (commonParameters.get(key) != null)) {
      return String.valueOf(commonParameters.get(key));
    }
    return null;
  }

  public static boolean getBooleanParameters(Account currentCenter, String key) {
    String param = getCommonParameters(currentCenter, key);
    // True for "true" in any letter case or for "1"; a null, "0" or any other value gives false.
    return (Boolean.parseBoolean(param)) || ("1".equals(param));
  }

  public static Map<String, String> getUserInfoBykey(Account currentCenter, String userKey)
  {
    Map<String, String> returnMap = null;
    // A null account or an empty key returns null without a cache lookup. The put and remove
    // methods make no such check.
    if ((currentCenter != null) && (StringUtils.isNotEmpty(userKey))) {
      Object cached = LocalCacheUtils.get(getUserCacheKey(currentCenter, userKey));
      if (cached != null) {
        returnMap = (Map)cached;
      }
    }
    return returnMap;
  }

  private static String getUserCacheKey(Account currentCenter, String userKey) {
    // Account "100" with key "abc" gives "100_USER_abc".
    return new StringBuilder(currentCenter.getAccountId()).append(USER_KEYS).append(userKey).toString();
  }

  public static void putUserInfoBykey(Account currentCenter, String userKey, Map<String, String> map)
  {
    LocalCacheUtils.put(getUserCacheKey(currentCenter, userKey), map);
  }
  public static void removeUserInfoBykey(Account currentCenter, String userKey) {
    LocalCacheUtils.remove(getUserCacheKey(currentCenter, userKey));
  }
  public static boolean closeAdminTips() {
    try {
      String paramKey = "close_admin_phoneemail_tips";
      CustomParam customParam = new CustomParam();
      customParam.getSearchKeySet().add(paramKey);
      Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
      // Only the exact string "true" closes the tips. Lookup errors are logged at info level and
      // yield false.
      return (map != null) && ("true".equals(map.get(paramKey)));
    } catch (Exception e) {
      logger.info("closeAdminTips error", e); }
    return false;
  }
}
