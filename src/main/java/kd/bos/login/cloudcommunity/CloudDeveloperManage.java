/*
 * Runs the developer-center login for a cloud community. isMatch accepts a request only when it
 * carries a developer code and the community service resolves. doLogin then trades the
 * authorization code for an access token, fetches and saves the community user, and opens a
 * platform session as one shared default user. The session id goes into an app cache keyed by the
 * developer code, using the tenant's session timeout, and the community uid is kept on the
 * session. The constructor reads the developer code and the service once, so each instance is tied
 * to a single request.
 */
package kd.bos.login.cloudcommunity;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cloudcommunity.api.CloudCommunityService;
import kd.bos.dc.api.model.Account;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.handler.impl.auth.CloudDeveloperAuthHandler;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 登录云社区开发者中心 check point
 */
public class CloudDeveloperManage {

    private static Log logger = LogFactory.getLog(CloudDeveloperAuthHandler.class);
    /**
     * This parameter is read by both isMatch and the constructor, and its value becomes the
     * app-cache key in doLogin.
     */
    public static final String CLIENT_REQUEST_TAG_DEVELOPER_CODE = "developerCode";

    private HttpServletRequest request;
    private String developerCode;
    private CloudCommunityService cloudCommunityService;

    private static final String DEFAULT_DEVELOPER_COMMON_MOBILE = "17299999999";
    private static final String SESSIONKEY_DEVELOPER_UID = "developer_uid";
    private static final String APPCACHE_KEY_CLOUD_DEVELOPER = "cloudDeveloper";

    public CloudDeveloperManage(HttpServletRequest request) {
        this.request = request;

        // Can be null when the parameter is absent; only isMatch rejects a blank value, so call it
        // before building an instance.
        developerCode = request.getParameter(CLIENT_REQUEST_TAG_DEVELOPER_CODE);
        cloudCommunityService = ServiceFactory.getService(CloudCommunityService.class);
    }

    /**
     * 匹配开发者云社区标识
     */
    public static boolean isMatch(HttpServletRequest request) {
        // 1、判断开发者中心云社区参数
        String developerCode = request.getParameter(CloudDeveloperManage.CLIENT_REQUEST_TAG_DEVELOPER_CODE);
        if (StringUtils.isBlank(developerCode)) {
            return false;
        }

        // 2、判断云社区服务是否可用
        try {
            // The returned service is thrown away; the call only shows whether the service can be
            // resolved, and any exception means it is unavailable.
            ServiceFactory.getService(CloudCommunityService.class);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * @return true if success login, false otherwise.
     */
    public boolean doLogin() throws Exception {
        // 1、授权码获取
        String code = request.getParameter("code");
        logger.info(String.format("CloudDeveloperManage-Message: cloud community code is %s", code));
        if (StringUtils.isBlank(code)) {
            // Each early false return happens before anything is saved, so a failed code, token or
            // user fetch leaves no trace.
            return false;
        }

        // 2、token令牌获取
        String accessToken = CloudDeveloperTokenFetch.getAccessToken(code, request);
        if (StringUtils.isBlank(accessToken)) {
            return false;
        }

        // 3、用户信息获取
        CloudDeveloperUserFetch.UserData userInfo = CloudDeveloperUserFetch.getUserInfo(accessToken);
        if (userInfo == null) {
            return false;
        }

        // 4、保存云社区用户
        cloudCommunityService.save(userInfo.convertCommunityUser());

        // 5、登录处理
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        String session = createSession(currentCenter, userInfo.getUid());

        // 6、缓存处理
        IAppCache cloudDeveloperCache = AppCache.get(APPCACHE_KEY_CLOUD_DEVELOPER);
        int sessionTimeout = SessionDAO.getSessionTimeout(currentCenter.getTenantId());
        // The session id stays under the developer code for the tenant's session timeout, so later
        // lookups by that code reach this session.
        cloudDeveloperCache.put(developerCode, session, sessionTimeout);

        return true;
    }

    /**
     * 定制：开发者中心创建会话
     */
    private String createSession(Account currentCenter, long uid) {

        // 1、使用默认用户登录云平台
        String mobile = SystemPropertyUtils.getProptyByTenant("login_cloud_developer_mobile", currentCenter.getTenantId());
        // A tenant-level property overrides the built-in fallback number; every developer is
        // logged in as the platform user found by this one mobile.
        if (StringUtils.isBlank(mobile)) {
            mobile = DEFAULT_DEVELOPER_COMMON_MOBILE;
        }

        Lang lang = LoginLangUtils.getLoginLanguage(request);
        Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, mobile, lang.name());
        if (MapUtils.isEmpty(userInfo)) {
            // This throws instead of returning false, so a missing default user surfaces as an
            // exception from doLogin.
            throw new RuntimeException(String.format("No user found with mobile number: %s", mobile));
        }

        // 2、新建会话
        LoginClientEnum loginClient = LoginClientEnum.CLOUD_DEVELOPER;
        String sessionId = SessionUtils.createNewSession(request, null, currentCenter, lang, NetAddressUtils.getRemoteHost(request), userInfo, loginClient);
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        // The uid is stored as a string and is the only per-developer identity inside this
        // shared-user session.
        sessionDAO.setAttribute(SESSIONKEY_DEVELOPER_UID, String.valueOf(uid));

        return sessionId;
    }

}
