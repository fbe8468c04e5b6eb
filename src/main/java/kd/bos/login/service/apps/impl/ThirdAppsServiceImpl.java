/*
 * Resolves a login for users arriving from third-party apps or an SSO plugin and turns the matched
 * platform user into a new session. Candidate authenticator class names come from the cached
 * plugin table, from a tenant or global system property, and from SkyAuthtication, which is always
 * added. Each name is instantiated by reflection and asked whether it handles the request. The
 * first authenticator whose result succeeds decides the user lookup; if none does, a configured
 * SSO handler bean is tried. The resulting user map, tagged with app type, light app id and third
 * app type id, feeds getHandleSessionId, which creates the session and caches the account's Eid
 * and key file once.
 */
package kd.bos.login.service.apps.impl;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.SSOAuthConfig;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.ThirdAppsServiceExt;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.thirdauth.app.dingding.DDAuthticationPublic;
import kd.bos.login.thirdauth.app.feishu.FeiShuAuthtication;
import kd.bos.login.thirdauth.app.sky.SkyAuthtication;
import kd.bos.login.thirdauth.app.tencent.WxqyhAuthtication;
import kd.bos.login.thirdauth.app.welink.WeLinkAuthtication;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

/**
 * Holds no per-request state: the two final fields are created once per instance, and every method
 * reads its inputs from the request passed in.
 */
public class ThirdAppsServiceImpl implements ThirdAppsService {
    private static Log log = LogFactory.getLog(ThirdAppsServiceImpl.class);

    private static final String ACCOUNT_ID = "accountId";
    private static final String SUCCESS = "success";
    private static final String BOS_LOGIN = "bos-login";
    private static final String HCODE_TICKET = "ticket";
    /**
     * Session creator used by getHandleSessionId, obtained from the factory once when this service
     * is constructed.
     */
    private final SessionService sessionService = SessionServiceFactory.createSessionService();
    /**
     * Extension hook that toSendLogin uses to choose between a plain redirect and the built-in
     * page, and that checkExtPlugin uses for after-login handling.
     */
    private final ThirdAppsServiceExt thirdAppsServiceExt = new ThirdAppsServiceExtImpl();

    /**
     * 登陆完成返回的是sessionid
     *
     * @param request
     * @param response
     * @return
     */
    @Override
    public String thirdAppLogin(HttpServletRequest request, HttpServletResponse response) {
        // Any failure is rewrapped as a KDException carrying only the original message. This
        // includes the KDException thrown for an unknown or disabled user and a
        // NumberFormatException from a non-numeric UID.
        try {
            String globalSessionId = null;
            Map<String, String> userInfo = getUserInfo(request, response);
            // A null user map means no authenticator and no SSO handler claimed the request, so
            // null is returned and no session is created.
            if (userInfo != null) {
                globalSessionId = getHandleSessionId(request, response, userInfo);
            }
            return globalSessionId;
        } catch (Exception e) {
            throw new KDException(Constants.KD_WEB_EXCEPTION, e.getMessage());
        }
    }

    /**
     * 检查免登
     *
     * @param request
     * @param response
     * @return
     */
    private Map<String, String> getUserInfo(HttpServletRequest request, HttpServletResponse response) {
        //平台第三方登陆处理
        List<ThirdAppAuthtication> authtications = getAllAuthtication(request);
        // Authenticators are tried in the iteration order of the configured set, which is built on
        // a HashSet and so is unspecified. The first successful result wins and later ones are
        // never called; a declined result is only logged by checkResult and the loop moves on.
        for (ThirdAppAuthtication appAuthtication : authtications) {
            AppAuthResult result = handleAppAuthtication(request, appAuthtication, response);
            boolean check = checkResult(result);
            if (check) {
                // Errors in this user lookup are not caught, so a matched but unusable account
                // aborts the whole login instead of falling through to SSO.
                return getUserInfoByResult(request, result);
            }
        }

        //本土第三方登陆处理
        return handleSSOAuthtication(request, response);
    }

    /**
     * 获取第三方用户Id
     *
     * @param request
     * @return
     */
    @Override
    public String getThirdAppUserId(HttpServletRequest request) {
        // The null response only reaches the SSO handler, because handleAppAuthtication never
        // forwards the response to app authenticators. The result is the fid entry of the resolved
        // user map, or null when nothing claimed the request.
        Map<String, String> userInfo = getUserInfo(request, null);
        if (userInfo != null) {
            return userInfo.get("fid");
        }
        return null;
    }

    @Override
    public boolean isNeedThirdAppHandle(HttpServletRequest request) {
        // Takes the configured authenticator that claims the request; only when that check is
        // false is the SSO configuration consulted.
        ThirdAppAuthtication authtication = getAuthtication(request);
        Account currentAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        boolean needHandle = isNeedHandle(request, currentAccount, authtication);
        if (needHandle) {
            return needHandle;
        }

        //本土第三方登陆处理
        return isNeedSSOHandle(request);
    }

    /**
     * 获取所有第三方认证器处理的实现类
     *
     * @param request
     * @return
     */
    private List<ThirdAppAuthtication> getAllAuthtication(HttpServletRequest request) {
        // New authenticator instances are created on every call, one per configured class name.
        List<ThirdAppAuthtication> authtications = new ArrayList<>(4);
        Set<String> allAppAuthtication = getAppConfig(request);
        Account currentAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        for (String appAuth : allAppAuthtication) {
            try {
                // Class.newInstance needs a public no-argument constructor. A missing class, a
                // failing constructor or a class that is not a ThirdAppAuthtication is logged and
                // skipped, so one bad entry never stops the others.
                ThirdAppAuthtication authtication = (ThirdAppAuthtication) Class.forName(appAuth).newInstance();
                // Only authenticators that report isNeedHandle for this request and account are
                // kept, so the returned list may be empty.
                if (isNeedHandle(request, currentAccount, authtication)) {
                    authtications.add(authtication);
                }
            } catch (Exception e) {
                log.error(ResManager.loadKDString("系统错误，第三方校验器配置不正确，请联系系统管理员。\n", "LoginFilter_6", BOS_LOGIN, new Object[0]) + e);
            }
        }

        return authtications;
    }

    /**
     * 创建自动跳转到第三方切换页面
     *
     * @param request
     * @param response
     */
    @Override
    public void toSendLogin(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The separator comes from whether the incoming request has a query string: with a=1
            // present the URL gains &hideDataCenter=1, without one it gains ?hideDataCenter=1. The
            // whole URL is then percent-encoded in UTF-8 so it travels as the single redirect
            // parameter of login-mobile.html.
            String baseUrl = URLUtils.buildRedirectUrl(request);

            boolean hasParams = StringUtils.isNotEmpty(request.getQueryString());
            String url = addUrlParams(baseUrl, hasParams, "hideDataCenter=1");

            String redirectUrl = URLEncoder.encode(url, "UTF-8");
            String urlContextPath = RevProxyUtil.getURLContextPath(request);
            redirectUrl = urlContextPath + "login-mobile.html?redirect=" + redirectUrl;

            // With an extension plugin present the browser is sent straight to the login page;
            // otherwise LoginManage renders its own page around the same redirect URL.
            boolean hasPlugin = thirdAppsServiceExt.hasLoginThirdAppPlugin();
            if (hasPlugin) {
                response.sendRedirect(redirectUrl);
            } else {
                new LoginManage().showThirdAppLoginPage(request, response, redirectUrl);
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller never sees an exception from this method.
            log.error(e);
        }
    }

    /**
     * 添加第三方登陆后续处理方法
     *
     * @param servletRequest
     * @param userId
     * @return
     */
    @Override
    public Map<String, Object> checkExtPlugin(HttpServletRequest servletRequest, Long userId) {
        // Reads the redirect URL that toSendLogin builds; without a redirect parameter there is
        // nothing to check and null is returned.
        String redirect = servletRequest.getParameter("redirect");
        if (redirect == null) {
            return null;
        }

        // Any redirect containing both words, wherever they appear, counts as a third-party app
        // login. A null userId also yields null.
        boolean isThirdApp = redirect.contains("apptype") && redirect.contains("hideDataCenter");
        if (userId != null && isThirdApp) {
            // apptype and entryRole are read undecoded from the redirect's query; either one is
            // null when absent.
            Map<String, String> params = getRequestParams(redirect);
            return thirdAppsServiceExt.afterLoginApps(userId, params.get("apptype"), params.get("entryRole"));
        } else {
            return null;
        }
    }

    /**
     * Builds a session for an already known platform user id. The user record is loaded and then
     * tagged with apptype, lightAppId and the user type derived from entryRole, all taken from the
     * current request parameters, before getHandleSessionId creates the session.
     */
    private String createAppsSessionId(HttpServletRequest request, HttpServletResponse response, String userId) {
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        Map<String, String> userInfo = getUserInfoById(userId, lang);

        // These keys are the ones getHandleSessionId reads into SessionParams, so they must match
        // its names exactly.
        userInfo.put("appType", request.getParameter("apptype"));
        userInfo.put("lightAppId", request.getParameter("lightAppId"));
        userInfo.put("thirdAppTypeID", String.valueOf(ThirdAppService.getThirdAppUserType(request.getParameter("entryRole"))));

        return getHandleSessionId(request, response, userInfo);
    }

    /**
     * 根据第三方用户Id获取会话Id，无用户Id时走第三方登陆
     *
     * @param request
     * @param response
     * @param thirdAppUserId
     * @return
     */
    @Override
    public String getThirdSessionId(HttpServletRequest request, HttpServletResponse response, String thirdAppUserId) {
        // A blank or null id falls back to the full authenticator and SSO chain.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(thirdAppUserId)) {
            return createAppsSessionId(request, response, thirdAppUserId);
        } else {
            return thirdAppLogin(request, response);
        }
    }

    /**
     * 获取第三方用户信息
     *
     * @param request
     * @return
     */
    @Override
    public Map<String, String> getThirdAppUserInfo(HttpServletRequest request) {
        // Unlike thirdAppLogin, this does not wrap exceptions from the lookup, so they reach the
        // caller as thrown.
        return getUserInfo(request, null);
    }

    /**
     * 根据第三方用户信息获取会话Id，无用户信息时走第三方登陆
     *
     * @param request
     * @param response
     * @param thirdAppUser
     * @return
     */
    @Override
    public String getThirdSessionId(HttpServletRequest request, HttpServletResponse response, Map<String, String> thirdAppUser) {
        // The map must carry a non-blank fid. It is passed to session creation unchanged, so it
        // must already hold appType, lightAppId and thirdAppTypeID for those to reach the session.
        if (thirdAppUser != null && org.apache.commons.lang3.StringUtils.isNotBlank(thirdAppUser.get("fid"))) {
            return getHandleSessionId(request, response, thirdAppUser);
        } else {
            return thirdAppLogin(request, response);
        }
    }

    private Map<String, String> getUserInfoById(String userId, Lang lang) {
        // Resolves the account from the request context rather than from the HTTP request used
        // elsewhere in this class. The returned map is later modified by createAppsSessionId, so
        // it must be mutable.
        Account account = LoginAccountFactory.createInstanceByRequestContext(Optional.empty()).getAccount();
        return LoginUserService.getErpUserInfoByUserId(account, userId, lang.name());
    }

    /**
     * 取URL参数
     *
     * @param redirect
     * @return
     */
    private Map<String, String> getRequestParams(String redirect) {
        HashMap<String, String> params = new HashMap<>(8);
        // Only the text between the first question mark and any second one is parsed, split on &
        // and then on =. Example: x?apptype=2&flag&entryRole=1 gives apptype=2 and entryRole=1,
        // while flag has no value and is dropped. For a=b=c only b is kept, and values stay
        // percent-encoded.
        if (redirect.indexOf("?") != -1) {
            String[] parts = redirect.split("[?]")[1].split("&");
            for (String param : parts) {
                String[] pair = param.split("=");
                if (pair.length > 1) {
                    params.put(pair[0], pair[1]);
                }
            }
        }
        return params;
    }

    /**
     * Appends params with & when the caller reports an existing query, otherwise with ?; the URL
     * itself is not inspected.
     */
    private String addUrlParams(String url, boolean hasParams, String params) {
        if (hasParams) {
            return url + "&" + params;
        } else {
            return url + "?" + params;
        }
    }

    /**
     * When an instantiated authenticator claims the request, the loop breaks at it and that
     * instance is returned, so later classes are never loaded.
     */
    private ThirdAppAuthtication getAuthtication(HttpServletRequest request) {
        ThirdAppAuthtication authtication = null;
        Set<String> allAppAuthtication = getAppConfig(request);
        Account currentAccount = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        for (String appAuth : allAppAuthtication) {
            try {
                authtication = (ThirdAppAuthtication) Class.forName(appAuth).newInstance();
                if (isNeedHandle(request, currentAccount, authtication)) {
                    break;
                }
            } catch (Exception e) {
                log.error(ResManager.loadKDString("系统错误，第三方校验器配置不正确，请联系系统管理员。\n", "LoginFilter_6", BOS_LOGIN, new Object[0]) + e);
            }
        }

        return authtication;
    }

    //创建会话并返回会话Id
    private String getHandleSessionId(HttpServletRequest request, HttpServletResponse response, Map<String, String> userInfo) {
        // The same tenant account drives the session, its timeout and the cache key, so all three
        // refer to the account resolved from this request.
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        String ticket = request.getParameter(HCODE_TICKET);
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        String appId = getAPPId(request);

        Map<String, String> appLoginInfo = new HashMap<>(16);
        appLoginInfo.put("yzjAppId", appId);
        appLoginInfo.put("yzjAppTicket", ticket);

        LoginClientEnum loginClient = LoginClientEnum.WEB;
        // Any request that AgentUtil treats as mobile gets a MOBILE session; all others are WEB.
        if (AgentUtil.isMobile(request)) {
            loginClient = LoginClientEnum.MOBILE;
        }

        SessionParams sessionParams = new SessionParams();
        // The whole user map is handed to the session, so every key added upstream travels with
        // it, including appType, lightAppId and thirdAppTypeID.
        sessionParams.setMpUser(userInfo);
        sessionParams.setLang(lang);
        sessionParams.setIP(NetAddressUtils.getRemoteHost(request));
        sessionParams.setCopyToClient(true);
        sessionParams.setClientEnum(loginClient);
        sessionParams.setAppType(userInfo.get("appType"));
        sessionParams.setTimeOut(SessionDAO.getSessionTimeout(currentCenter.getTenantId()));
        sessionParams.setLightAppId(userInfo.get("lightAppId"));
        sessionParams.setThirdAppTypeID(userInfo.get("thirdAppTypeID"));

        // This global session id is what thirdAppLogin and both getThirdSessionId overloads hand
        // back to their callers.
        String globalSessionId = sessionService.createNewSession(request, response, currentCenter, sessionParams);
        log.info("clienttype  :" + loginClient + ",username:" + userInfo.get("userName") + ",url:" + request.getRemoteAddr() + "apptype：+" + userInfo.get("appType"));

        Map<String, String> cachedEidKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
        // Caches the account's Eid and key file only when no entry exists yet, so later logins
        // reuse the first cached values and never refresh them.
        if (null == cachedEidKey || cachedEidKey.size() == 0) {
            Map<String, String> mpYzjEidKeyData = new HashMap<>();
            mpYzjEidKeyData.put("Eid", currentCenter.getEid());
            mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile());
            CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);//第一次获取到，先缓存起来。
            log.info("@Yunzhijia_Login...完成缓存租户的Eid和Key文件。");
        }

        return globalSessionId;

    }

    //在第三方上申请的APPID
    public String getAPPId(HttpServletRequest request) {
        // Checks client_id, then appid, then appId, stopping at the first value that is not empty;
        // otherwise it returns whatever the appId lookup gave.
        String appId = request.getParameter("client_id");
        if (StringUtils.isEmpty(appId)) {
            appId = request.getParameter("appid");
            if (StringUtils.isEmpty(appId)) {
                appId = request.getParameter("appId");
            }
        }
        return appId;
    }

    private Map<String, String> getUserInfoByResult(HttpServletRequest request, AppAuthResult result) {
        Map<String, String> userInfo = null;
        // Maps the authenticator's user type to the matching lookup. OPEN_ID, phone, user name,
        // email, user id and worker number pass the flag as text, while UID and YZJUID parse it as
        // a long, which throws for a non-numeric flag.
        Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        switch (result.getUserType()) {
            case OPEN_ID:
                userInfo = LoginUserService.getErpUserInfo(currentCenter, result.getUserFlag(), lang.name());
                break;

            case YZJUID:
            case UID:
                userInfo = LoginUserService.getErpUserInfo(currentCenter, Long.parseLong(result.getUserFlag()), lang.name());
                break;

            case MOBILE_PHONE:
                userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, result.getUserFlag(), lang.name());
                break;

            case USER_NAME:
                userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, result.getUserFlag(), lang.name());
                break;

            case EMAIL:
                userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, result.getUserFlag(), lang.name());
                break;

            case USER_ID:
                userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, result.getUserFlag(), lang.name());
                break;

            case WORKER_NUMBER:
                userInfo = LoginUserService.getErpUserInfoByNumber(currentCenter, result.getUserFlag(), lang.name());
                break;

            default:
                userInfo = null;
                break;
        }

        // An empty map, or a success entry equal to Constants.NO ignoring case, counts as no
        // usable account, as does an unhandled user type.
        if (userInfo == null || userInfo.size() == 0 || Constants.NO.equalsIgnoreCase(userInfo.get(SUCCESS))) {
            throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("该账号不可用，可能的原因有：1.该账号在系统中不存在；2.该账号未启用。", "ThirdAppsService_0", BOS_LOGIN, new Object[0]));
        }

        // The result's app metadata is written into the looked-up map so that getHandleSessionId
        // can copy it into the session parameters.
        userInfo.put("appType", result.getAppType());
        userInfo.put("lightAppId", result.getLightAppId());
        userInfo.put("thirdAppTypeID", result.getThirdAppTypeID());
        return userInfo;
    }

    private boolean checkResult(AppAuthResult result) {
        // A null result means the authenticator gave no answer at all, so this throws instead of
        // moving on to the next authenticator.
        if (result == null) {
            throw new KDException(Constants.KD_WEB_EXCEPTION, ResManager.loadKDString("%s第三方处理器返回结果为空，请联系管理员。", "LoginFilter_8", BOS_LOGIN, new Object[0]));
        }

        boolean isSuccess = result.isSucceed();
        String errorMessage = result.getErrorMessage();
        // A declined authentication is only logged at info level and reported as false, letting
        // the caller try the next one.
        if (!isSuccess) {
            log.info(errorMessage);
        } else {
            // A success without a user type or user flag cannot be mapped to a platform user, so
            // it is treated as a system error.
            if (result.getUserType() == null || StringUtils.isEmpty(result.getUserFlag())) {
                throw new KDException(Constants.KD_WEB_EXCEPTION, String.format(ResManager.loadKDString("系统错误，校验器没有正确返回用户类型", "LoginFilter_9", BOS_LOGIN, new Object[0])));
            }
        }

        return isSuccess;
    }

    private AppAuthResult handleAppAuthtication(HttpServletRequest request, ThirdAppAuthtication authtication, HttpServletResponse response) {
        // The account is resolved again from the request for each authenticator. A null
        // authenticator yields a null result, which checkResult then rejects.
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
        AppAuthResult result = null;
        if (authtication != null) {
            result = authtication.appAuthtication(request, account);
        }
        return result;
    }

    private boolean isNeedHandle(HttpServletRequest request, Account account, ThirdAppAuthtication authtication) {
        // A null authenticator never needs handling; a positive answer is logged with the class
        // name, showing which authenticator took the request.
        boolean returnValue = false;
        if (authtication != null) {
            boolean isNeed = authtication.isNeedHandle(request, account);
            if (isNeed) {
                log.info(String.format("%s's isNeed=%s", authtication.getClass().toString(), isNeed));
                returnValue = true;
            }
        }
        return returnValue;
    }

    private Set<String> getAppConfig(HttpServletRequest request) {

        //第三方插件配置读取
        Set<String> authticationPlugins = getThirdAppAuthtication();

        String tenantId = RevProxyUtil.getTenantCode(request);

        // A tenant property named with the tenant code plus _authtication.apps takes precedence;
        // the global authtication.apps is read only when that is empty. The value is a
        // comma-separated list of class names that is not trimmed, so spaces around commas become
        // part of a name that then fails to load and is logged.
        String allAppAuthtication = System.getProperty(tenantId + "_" + "authtication.apps");
        if (StringUtils.isEmpty(allAppAuthtication)) {
            allAppAuthtication = System.getProperty("authtication.apps");
        }
        if (StringUtils.isNotEmpty(allAppAuthtication)) {
            String[] allAppAuthticationArr = allAppAuthtication.split(",");
            Set<String> mcAppAuthtications = Stream.of(allAppAuthticationArr).collect(Collectors.toSet());
            authticationPlugins.addAll(mcAppAuthtications);
        }

        // SkyAuthtication is added whatever the configuration, and duplicates collapse because the
        // result is a set.
        authticationPlugins.add(getSkyAuthtication());

        return authticationPlugins;
    }

    private Set<String> getThirdAppAuthtication() {

        Set<String> authtications = new HashSet<>(4);

        try {
            // Only plugin rows whose imtype is 2, 3, 4 or 6 are loaded, the same values
            // getThirdAppAuthticationByImType maps to built-in classes.
            QFilter imtypeFilter = new QFilter("imtype", "in", Arrays.asList(2, 3, 4, 6));
            Map<Object, DynamicObject> pluginDatas = BusinessDataServiceHelper.loadFromCache("bos_thirdapp_plugin", "imtype, pluginconfig, pluginname", new QFilter[]{imtypeFilter});

            for (DynamicObject pluginData : pluginDatas.values()) {

                String authtication = null;
                String pluginconfig = pluginData.getString("pluginconfig");
                // pluginconfig 1 selects the built-in class for the row's imtype, pluginconfig 2
                // uses the class name stored in pluginname, and any other value contributes
                // nothing.
                if ("1".equals(pluginconfig)) {
                    DynamicObject imtype = pluginData.getDynamicObject("imtype");
                    if (imtype != null) {
                        int id = imtype.getInt("id");
                        authtication = getThirdAppAuthticationByImType(id);
                    }
                } else if ("2".equals(pluginconfig)) {
                    authtication = pluginData.getString("pluginname");
                }
                if (authtication != null) {
                    authtications.add(authtication);
                }
            }
        } catch (Exception e) {
            // A failed load is logged and the names gathered so far are returned, so the property
            // entries and SkyAuthtication still apply.
            log.info("get pluginDatas error", e);
        }

        return authtications;
    }

    private String getThirdAppAuthticationByImType(int imtype) {
        String thirdAppAuthtication = null;
        // An unlisted imtype returns null, which getThirdAppAuthtication skips.
        switch (imtype) {
            case 2:
                thirdAppAuthtication = DDAuthticationPublic.class.getName();
                break;
            case 3:
                thirdAppAuthtication = WxqyhAuthtication.class.getName();
                break;
            case 4:
                thirdAppAuthtication = WeLinkAuthtication.class.getName();
                break;
            case 6:
                thirdAppAuthtication = FeiShuAuthtication.class.getName();
                break;
        }

        return thirdAppAuthtication;
    }

    private String getSkyAuthtication() {
        return SkyAuthtication.class.getName();
    }

    private boolean isNeedSSOHandle(HttpServletRequest request) {
        try {
            // The SSO config is looked up by the app_client_id and thirdAccountId parameters; a
            // missing config or plugin name means no SSO handling.
            SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(request.getParameter("app_client_id"), request.getParameter("thirdAccountId"), null);
            if (ssoAuthConfig == null || !StringUtils.isNotEmpty(ssoAuthConfig.getSsoPlugin())) {
                return false;
            }

            // The plugin name is resolved as a bean name; any lookup or cast failure is logged and
            // treated as not needing handling.
            ThirdSSOAuthHandler ssoAuthHandler = (ThirdSSOAuthHandler) BeanUtils.getBean(ssoAuthConfig.getSsoPlugin());
            return ssoAuthHandler.isNeedHandle(request);
        } catch (Exception e) {
            log.info("isNeedSSOHandle", e);
            return false;
        }
    }

    private Map<String, String> handleSSOAuthtication(HttpServletRequest request, HttpServletResponse response) {
        try {
            // Repeats the isNeedSSOHandle checks, then actually authenticates. Every failure path,
            // including a KDException from checkResult or the user lookup, ends in null, so
            // thirdAppLogin creates no session.
            SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(request.getParameter("app_client_id"), request.getParameter("thirdAccountId"), null);
            if (ssoAuthConfig == null || !StringUtils.isNotEmpty(ssoAuthConfig.getSsoPlugin())) {
                return null;
            }

            ThirdSSOAuthHandler ssoAuthHandler = (ThirdSSOAuthHandler) BeanUtils.getBean(ssoAuthConfig.getSsoPlugin());
            if (!ssoAuthHandler.isNeedHandle(request)) {
                return null;
            }

            UserAuthResult userAuthResult = ssoAuthHandler.getTrdSSOAuth(request, response);
            if (!userAuthResult.isSucess()) {
                return null;
            }

            AppAuthResult appAuthResult = new AppAuthResult();
            appAuthResult.setUserType(getUserType(userAuthResult.getUserType()));
            // Concatenation with an empty string turns any user value into text, and a null one
            // into "null".
            appAuthResult.setUserFlag(userAuthResult.getUser() + "");
            appAuthResult.setWeb(!AgentUtil.isMobile(request));
            // This fixed app type reaches the session through getHandleSessionId, marking logins
            // made through this path.
            appAuthResult.setAppType("sso_auth");
            appAuthResult.setSucceed(userAuthResult.isSucess());

            boolean check = checkResult(appAuthResult);
            if (!check) {
                return null;
            }

            return getUserInfoByResult(request, appAuthResult);
        } catch (Exception e) {
            log.info("handleSSOAuthtication", e);
            return null;
        }
    }

    /**
     * Unmatched values fall back to MOBILE_PHONE. A null argument makes the switch throw
     * NullPointerException, which handleSSOAuthtication catches.
     */
    private UserType getUserType(UserProperType userProperType) {
        UserType userType = UserType.MOBILE_PHONE;
        switch (userProperType) {
            case Mobile:
                userType = UserType.MOBILE_PHONE;
                break;
            case Email:
                userType = UserType.EMAIL;
                break;
            case UserName:
                userType = UserType.USER_NAME;
                break;
            case WorkerNumber:
                userType = UserType.WORKER_NUMBER;
        }

        return userType;
    }
}
