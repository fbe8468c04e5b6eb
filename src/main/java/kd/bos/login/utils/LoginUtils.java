/*
 * Shared helpers of the login flows: tokens carried by requests, cache keys, lock times and user lookup
 * by the property a third party names.
 */
package kd.bos.login.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.user.LoginUserService;
import kd.bos.session.SessionDAO;

public class LoginUtils {
    /** 错误信息与异常详情之间的分隔符 */
    public static final String SPLIT_SIGN = "##";
    private static final String BOS_LOGIN = "bos-login";
    /** 游客（无权用户）的用户ID */
    private static final String GUEST_USER_ID = "-1";
    private static final String GUEST_SESSION = "guest_session";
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

    public static boolean isGuestUser(String userId) {
        return GUEST_USER_ID.equals(userId);
    }

    /**
     * 账套的游客会话ID，会话失效时重新创建
     */
    public static String getGuestSessionId(String accountId, String tenantId, Lang lang, String ip) {
        String sessionId = CacheLoginData.getAttribute(GUEST_SESSION, accountId);
        if (SessionUtils.verifyCookieSession(null, sessionId)) {
            return sessionId;
        }
        Map<String, String> guest = new HashMap<>(4);
        guest.put("fid", GUEST_USER_ID);
        guest.put("fusername", "Guest");
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        int timeout = SessionDAO.getSessionTimeout(tenantId);
        sessionId = SessionUtils.createNewSession4WS(account, lang, ip, guest, LoginClientEnum.WEB, timeout);
        CacheLoginData.setAttribute(GUEST_SESSION, accountId, sessionId, timeout);
        return sessionId;
    }

    /**
     * 逗号分隔的权限类型中是否包含指定类型
     */
    public static boolean hasPrevilige(String type, String types) {
        return types != null && Arrays.asList(types.split(",")).contains(type);
    }

    public static boolean isSupportLDAP(Account account) {
        return hasPrevilige("LDAP", account.getAllSourceTypes());
    }

    /**
     * 租户参数ldap.checkUserType为true时，仅职员走LDAP认证
     */
    public static boolean needCheckUserType(Account account) {
        return "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("ldap.checkUserType", account.getTenantId()));
    }

    /**
     * 用户类型（逗号分隔）中包含职员类型1
     */
    public static boolean isClerk(String userType) {
        return hasPrevilige("1", userType);
    }

    /**
     * 该用户名是否使用AD域账号登录
     */
    public static boolean checkLdapLogin(Account account, String userName) {
        return isSupportLDAP(account) && !AdminUtils.getAdminList().contains(userName);
    }

    public static String getCorrectUserIDSalt(String userId) {
        return userId == null ? "" : userId.trim();
    }

    /**
     * 按当前语言返回句末符号
     */
    public static String getEndSymbol(String symbol) {
        return Lang.en_US == LoginLangUtils.getLang() ? "." : symbol;
    }
}
