/*
 * Shared helpers of the login flows: tokens carried by requests, cache keys, lock times and user lookup
 * by the property a third party names.
 */
package kd.bos.login.utils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.user.LoginUserService;

public class LoginUtils {
    private static final String BOS_LOGIN = "bos-login";
    /**
     * 第三方应用ID或密钥连续错误后的锁定时间（秒）
     */
    private static final int THIRD_APP_ID_LOCK_TIME = 300;

    public static String getHeaderAccessToken(HttpServletRequest request) {
        String accessToken = request.getHeader("accessToken");
        if (StringUtils.isEmpty(accessToken)) {
            accessToken = request.getHeader("access_token");
        }
        return accessToken;
    }

    /**
     * 接口会话在登录缓存中的标识
     */
    public static String getCacheKey(String sessionId) {
        return "api_session_" + sessionId;
    }

    /**
     * 去掉地址末尾的"/"，便于拼接接口路径
     */
    public static String getPathString(String url) {
        String path = url;
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static int thirdAppIdLockTime() {
        return THIRD_APP_ID_LOCK_TIME;
    }

    /**
     * 按第三方认证结果的用户类型查找用户；找不到用户，或checkEnable时用户不可用，抛出KDException
     */
    public static Map<String, String> getUserInfoByUserResultByType(Lang lang, Account account, UserAuthResult result,
                                                                    String user, boolean checkEnable) {
        Map<String, String> userInfo;
        switch (result.getUserType()) {
            case UserId:
                userInfo = LoginUserService.getErpUserInfoByUserId(account, user, lang.name());
                break;
            case UserName:
                userInfo = LoginUserService.getErpUserInfoByUserName(account, user, lang.name());
                break;
            case Mobile:
                userInfo = LoginUserService.getErpUserInfoByPhone(account, user, lang.name());
                break;
            case Email:
                userInfo = LoginUserService.getErpUserInfoByEmail(account, user, lang.name());
                break;
            default:
                userInfo = LoginUserService.getErpUserInfoByNumber(account, user, lang.name());
                break;
        }
        if (userInfo.isEmpty() || (checkEnable && !Constants.YES.equals(userInfo.get("success")))) {
            throw new KDException(ResManager.loadKDString("该账号不可用，可能的原因有：1.该账号在系统中不存在；2.该账号未启用。",
                    "LoginUtils_0", BOS_LOGIN));
        }
        return userInfo;
    }
}
