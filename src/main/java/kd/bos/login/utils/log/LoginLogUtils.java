/*
 * Builds login-related operation log records and sends them to the log service, logging any
 * failure instead of passing it to the caller. In the session path, callers build a LoginLogInfo
 * with initLoginLogInfo, where an operation key picks multilingual resource keys. They then call
 * addLog, which skips guest users, falls back to a guest session when no session id is given, and
 * turns the record into an AppLogInfo through wrapLogInfo before invoking ILogService remotely. A
 * second path, initParams then addAppLog, logs verification-code sends by phone or email. The two
 * client-type maps are static state, loaded lazily on first use.
 */
package kd.bos.login.utils.log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dc.api.model.Account;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.util.SessionComUtil;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MServiceUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;

/**
 * call ILogService api to do log operation
 */
@SuppressWarnings("unchecked")
public class LoginLogUtils {
    private static final String BOS_LOGIN = "bos-login";
    private static final String BIZ_APP_ID = "83bfebc8000037ac";
    private static final String BIZ_OBJ_ID = "bos_user";
    private static final Log logger = LogFactory.getLog(LoginLogUtils.class);
    private static final String MODULE_NAME = "moduleName";
    private static final String OPERATION_NAME = "operationName";
    private static final String RESOURCE_MODULE = "resourceLocationModule";
    private static final String RESOURCE_OPERATION = "resourceLocationOperation";
    private static final String SESSION_UTILS_0 = "SessionUtils_0";
    private static final String SESSION_UTILS_1 = "SessionUtils_1";
    private static final String SESSION_UTILS_6 = "SessionUtils_6";
    private static final String SESSION_UTILS_8 = "SessionUtils_8";
    private static final String SESSION_UTILS_9 = "SessionUtils_9";
    private static final String SESSION_UTILS_3 = "SessionUtils_3";

    private static final String LOGINACTION_51 = "LoginAction_51";
    private static final String LOGINACTION_21 = "LoginAction_21";
    private static final String RESETPASSWORDACTION_49 = "ResetPasswordAction_49";
    private static final String RESETPASSWORDACTION_50 = "ResetPasswordAction_50";
    private static final String PSWSTRATEGYSERVICE_11 = "PswStrategyService_11";
    private static final String PSWSTRATEGYSERVICE_12 = "PswStrategyService_12";
    private static final String PSWSTRATEGYSERVICE_9 = "PswStrategyService_9";
    private static final String PSWSTRATEGYSERVICE_10 = "PswStrategyService_10";

    public static final String PHONE = "phone";
    /**
     * Loaded together by initClient; only thirdAppType is checked for null, so clientType is
     * filled only as a side effect of that check.
     */
    protected static Map<String, Map<String, String>> clientType;
    /**
     * Keyed by upper-case app type; each inner map goes from a language name to a display name and
     * is read by getExtendClientName.
     */
    protected static Map<String, Map<String, String>> thirdAppType;

    private static void initClient() {
        clientType = SessionComUtil.getClients("CLIENT_TYPE");
        thirdAppType = SessionComUtil.getClients("THIRD_APP_TYPE");
    }

    /**
     * Writes nothing for guest users or user id "0". Every exception is logged here, so callers
     * never see a failure.
     */
    public static void addLog(Account currentCenter, LoginLogInfo logInfo,String sessionId,SessionInfo si) {
        // Saved at entry and put back after the try block, which also runs after a caught
        // exception, so the caller's language is the same afterwards.
        Lang oldLangage = LoginLangUtils.getLang();
        try {
        	if(isGuest(logInfo)) return;
        	// With no session id, a guest session id and its SessionInfo are obtained for the
        	// account and tenant, and they replace whatever si was passed in.
        	if(StringUtils.isEmpty(sessionId)){
        		sessionId= LoginUtils.getGuestSessionId(currentCenter.getAccountId(), currentCenter.getTenantId(), oldLangage,logInfo.getIp());
        		si = SessionUtils.getGuestSessionData(Instance.getClusterName(),currentCenter.getTenantId(),currentCenter.getAccountId(),oldLangage);
        	}
			// The record is wrapped here, so parse errors in wrapLogInfo, such as a non-numeric
			// user id, land in the catch below.
			MServiceUtils.invoke("ILogService", "addLog", sessionId,logInfo.getClientEnum(),si, wrapLogInfo(logInfo, currentCenter));
		} catch (Exception e) {
			logger.error("addLog异常",e);
		}
        LoginLangUtils.setLang(oldLangage);
    }

    /**
     * Reads the stored session for sessionId to get a SessionInfo, then always sends the confirm
     * log with the WEB client type; failures are only logged.
     */
    public static void addAuthOpLog(String sessionId, OperateConfirmLog operateConfirmLog) {
    	try {
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfo = SessionUtils.getSessionInfo(sessionDAO, sessionId);
            SessionInfo info = SessionManager.getSessionInfo(sessionInfo);
            MServiceUtils.invoke("ILogService", "addLog", sessionId,LoginClientEnum.WEB,info, operateConfirmLog);
		} catch (Exception e) {
			logger.error("addLog异常",e);
		}
    }

    /**
     * Combines the operation's resource keys with client, IP, app type and language from params.
     * For "UserUnLock" the operation name is a formatted message holding the user id rather than a
     * resource key.
     */
    public static LoginLogInfo initLoginLogInfo(SessionInfo si, SessionParams params, String operation) {
        String operationName = getOperation(si, operation);
        Map<String, String> operationMaps = getOperationMaps(operation, operationName);
        LoginLogInfo loginLogInfo = new LoginLogInfo(si.getUserId(), si.getOrgId(), operationMaps.get(MODULE_NAME),
                operationMaps.get(OPERATION_NAME));
        loginLogInfo.setClientEnum(params.getClientEnum());

        loginLogInfo.setIp(params.getIP());
        loginLogInfo.setResourceLocationModule(operationMaps.get(RESOURCE_MODULE));
        loginLogInfo.setResourceLocationOperation(operationMaps.get(RESOURCE_OPERATION));
        loginLogInfo.setAppType(params.getAppType());
        // Language is copied only when params has one, so a null leaves the LoginLogInfo default
        // in place.
        if (null != params.getLang()) {
            loginLogInfo.setLang(params.getLang());
        }
        return loginLogInfo;
    }

    /**
	 * 解锁操作时生成操作描述，其他操作返回null
	 */
	private static String getOperation(SessionInfo si, String operation) {
        // Null for every other operation; getOperationMaps uses this value only in the
        // "UserUnLock" case.
        String result = null;
        if ("UserUnLock".equals(operation)) {
            result = ResManager.loadKDString("用户：%s解锁成功", "LoginLogUtils_15", BOS_LOGIN,
                    new Object[]{si.getUserId()});
        }
        return result;
    }

    /**
     * Wraps the bare user and org ids in a fresh SessionInfo so both overloads share one code
     * path.
     */
    public static LoginLogInfo initLoginLogInfo(String userId, String orgId, SessionParams params, String operation) {
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.setUserId(userId);
        sessionInfo.setOrgId(orgId);
        return initLoginLogInfo(sessionInfo, params, operation);
    }

    /**
     * 拓展日志打印国际化
     */
    private static Map<String, String> getOperationMaps(String operation, String unlockOperationName) {
        // Always returns all four keys. An operation with no case, such as "foo", gets empty
        // strings for each, while a null operation makes the String switch throw
        // NullPointerException.
        Map<String, String> operationMaps = new HashMap<>(8);
        String moduleName = "";
        String operationName = "";
        String resourceLocationModule = "";
        String resourceLocationOperation = "";
        // Example: "logout" gives module LOGINLOGMULTILANG_2, operation LOGINLOGMULTILANG_3, and
        // resource keys SessionUtils_8 and SessionUtils_9. "remove" and "timeoutLogout" share that
        // module and differ only in operation.
        switch (operation) {
            case "login":
                moduleName = "LOGINLOGMULTILANG_0";
                operationName = "LOGINLOGMULTILANG_1";
                resourceLocationModule = SESSION_UTILS_0;
                resourceLocationOperation = SESSION_UTILS_1;
                break;
            case "remove":
                moduleName = "LOGINLOGMULTILANG_2";
                operationName = "LOGINLOGMULTILANG_4";
                resourceLocationModule = SESSION_UTILS_8;
                resourceLocationOperation = SESSION_UTILS_3;
                break;
            case "logout":
                moduleName = "LOGINLOGMULTILANG_2";
                operationName = "LOGINLOGMULTILANG_3";
                resourceLocationModule = SESSION_UTILS_8;
                resourceLocationOperation = SESSION_UTILS_9;
                break;
            case "timeoutLogout":
                moduleName = "LOGINLOGMULTILANG_2";
                operationName = "LOGINLOGMULTILANG_5";
                resourceLocationModule = SESSION_UTILS_8;
                resourceLocationOperation = SESSION_UTILS_6;
                break;
            case "passwordError":
                moduleName = "LOGINLOGMULTILANG_0";
                operationName = "LOGINLOGMULTILANG_6";
                resourceLocationModule = SESSION_UTILS_0;
                resourceLocationOperation = LOGINACTION_51;
                break;
            case "IPControl":
                moduleName = "LOGINLOGMULTILANG_0";
                operationName = "LOGINLOGMULTILANG_9";
                resourceLocationModule = SESSION_UTILS_0;
                resourceLocationOperation = LOGINACTION_21;
                break;
            case "ResetPassword":
                moduleName = "LOGINLOGMULTILANG_8";
                operationName = "LOGINLOGMULTILANG_7";
                resourceLocationModule = RESETPASSWORDACTION_49;
                resourceLocationOperation = RESETPASSWORDACTION_50;
                break;
            case "UserLock":
                moduleName = "LOGINLOGMULTILANG_10";
                operationName = "LOGINLOGMULTILANG_11";
                resourceLocationModule = PSWSTRATEGYSERVICE_11;
                resourceLocationOperation = PSWSTRATEGYSERVICE_12;
                break;
            case "UserUnLock":
                moduleName = "LOGINLOGMULTILANG_12";
                operationName = unlockOperationName;
                resourceLocationModule = PSWSTRATEGYSERVICE_9;
                resourceLocationOperation = PSWSTRATEGYSERVICE_10;
                break;
            default:
        }
        operationMaps.put(MODULE_NAME, moduleName);
        operationMaps.put(OPERATION_NAME, operationName);
        operationMaps.put(RESOURCE_MODULE, resourceLocationModule);
        operationMaps.put(RESOURCE_OPERATION, resourceLocationOperation);
        return operationMaps;
    }
    /**
     * Decides whether addLog skips writing; both the platform guest user and the literal id "0"
     * count.
     */
    private static boolean isGuest(LoginLogInfo logInfo){
    	if(LoginUtils.isGuestUser(logInfo.getUserid())){
    		return true;
    	}
    	// 用户ID为0时同样不记录日志
    	if("0".equals(logInfo.getUserid())){
    		return true;
    	}
    	return false;
    }
    /**
     * Passing an empty session id always sends the log through the guest-session branch of the
     * full overload.
     */
    public static void addLog(Account currentCenter, LoginLogInfo logInfo) {
    	addLog(currentCenter, logInfo, "",null);
    }

    /**
     * 包装LogInfo，设置公共属性
     */
    private static AppLogInfo wrapLogInfo(LoginLogInfo loginLogInfo, Account currentCenter) {
        // Lazy load; getExtendClientName(String) reads thirdAppType and depends on this having run
        // first.
        if(null == thirdAppType) {
        	initClient();
        }
        LoginClientEnum clientEnum = loginLogInfo.getClientEnum();
        Lang lang = LoginLangUtils.getLang();
        String clientType = "";
        // Client type is the upper-case enum name, or empty when no client enum is set.
        if (null != clientEnum && StringUtils.isNotEmpty(clientEnum.name())) {
            clientType = clientEnum.name().toUpperCase();
        }
        LogInAppInfo logInfo = new LogInAppInfo();
        // Blank ids become null; any other value must parse as a long.
        logInfo.setUserID(StringUtils.isNotBlank(loginLogInfo.getUserid()) ? Long.valueOf(Long.parseLong(loginLogInfo.getUserid())) : null);
        logInfo.setOrgID(StringUtils.isNotBlank(loginLogInfo.getOrgid()) ? Long.valueOf(Long.parseLong(loginLogInfo.getOrgid())) : null);
        logInfo.setBizAppID(BIZ_APP_ID);
        logInfo.setBizObjID(BIZ_OBJ_ID);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(clientType);
        logInfo.setClientName(clientType);
        logInfo.setClientIP(loginLogInfo.getIp());
        logInfo.setOpName(loginLogInfo.getModulName());
        // Operation text may be replaced by a tenant-configured force-logout description.
        logInfo.setOpDescription(getForceLogoutDesc(loginLogInfo.getOperationName()));
        // 设置账套Id和租户Id
        logInfo.setAccountId(currentCenter.getAccountId());
        logInfo.setTenantId(currentCenter.getTenantId());
        // Log type is fixed at 1 for every record built here.
        logInfo.setLogType(1);
        logInfo.setLanguage(lang.name());
        if (kd.bos.util.StringUtils.isNotEmpty(loginLogInfo.getAppType())) {
            // 来自第三方组件的登录请求，标识其第三方组件名称
            String extendClientName = getExtendClientName(loginLogInfo.getAppType().toUpperCase());
            logInfo.setExtendClientName(extendClientName);
        } else {
            // 未指定应用类型时，移动端的扩展客户端记为WEB
            clientType = LoginClientEnum.MOBILE.name().equalsIgnoreCase(clientType) ? LoginClientEnum.WEB.name() : clientType;
            logInfo.setExtendClientName(clientType);
        }


        return logInfo;
    }

    /**
     * 根据语言获取第三方客户端名称
     *
     * @param client key-语言，value-名称
     */
    public static String getExtendClientName(Map<String, String> client) {
        if (null != client) {
            return client.get(LoginLangUtils.getLang().name());

        }
        return null;

    }

    /**
     * 获取扩展的客户端名称
     *
     * @param appType 参数appType为扩展标识
     */
    public static String getExtendClientName(String appType) {
        String extendClientName = getExtendClientName(thirdAppType.get(appType));
        if (StringUtils.isNotBlank(extendClientName)) {
            return extendClientName;
        } else {
            return appType;
        }
    }

    /**
     * 获取踢下线操作时的日志描述
     */
    private static String getForceLogoutDesc(String operationName) {
        // The force-logout text is loaded in the current language, and the match below uses
        // contains, so it only succeeds if operationName was localized the same way.
        String forceLogoutText = ResManager.loadKDString("踢出用户成功", SESSION_UTILS_3, BOS_LOGIN, new Object[0]);
        String result = "";
        if (StringUtils.isNotEmpty(operationName) && operationName.contains(forceLogoutText)) {
            // With a request context, the tenant's property is read; without one, null is passed
            // as the tenant.
            if (RequestContext.get() != null) {
                result = SystemPropertyUtils.getProptyByTenant("force_logout_log_operation_description",
                        RequestContext.get().getTenantId());
            } else {
                result = SystemPropertyUtils.getProptyByTenant("force_logout_log_operation_description", null);
            }

        }
        // An unset property, or an operation that does not match, keeps the original operation
        // name. An empty operationName is returned as is.
        if (StringUtils.isEmpty(result)) {
            result = operationName;
        }
        return result;
    }

    /**
     * Looks up the user by the account and identifier in params. Missing fid or forgid values
     * leave the user and org ids at 0 rather than null, unlike wrapLogInfo.
     */
    private static AppLogInfo initAppLogInfo(AppLogParams params) {
        Map<String, String> info = getUserInfo(params.getAccount(), params.getUser(), params.getType(), params.isAdmin());

        OpLogAppInfo logInfo = new OpLogAppInfo();
        long uid = 0;
        long oid = 0;
        if (StringUtils.isNotBlank(info.get("fid"))) {
            uid = Long.parseLong(info.get("fid"));
        }
        if (StringUtils.isNotBlank(info.get("forgid"))) {
            oid = Long.parseLong(info.get("forgid"));
        }
        logInfo.setUserID(uid);
        logInfo.setOrgID(oid);
        logInfo.setBizAppID(BIZ_APP_ID);
        logInfo.setBizObjID(BIZ_OBJ_ID);
        logInfo.setOpTime(new Date());
        logInfo.setClientType(params.getClientType());
        logInfo.setClientName(params.getClientType());
        logInfo.setClientIP(params.getIp());
        // Without an explicit operation name, the record is labelled as a login operation using
        // the SessionUtils_0 resource.
        if (StringUtils.isNotEmpty(params.getOpName())) {
            MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge(params.getOpName(), params.getOpResId(), params.getOpProjId());
            logInfo.setOpName(params.getOpKey(), langEnumBridge);
        } else {
            logInfo.setOpName("login", new MultiLangEnumBridge("login", SESSION_UTILS_0, BOS_LOGIN));
        }
        logInfo.setOpDesc(getAppResultInfo(params.getType(), params.isResult()), new String[0]);
        logInfo.setAccountId(params.getAccount().getAccountId());
        logInfo.setTenantId(params.getAccount().getTenantId());
        logInfo.setLanguage(Lang.get().name());
        // Status is set only on failure; successful sends keep the OpLogAppInfo default.
        if (!params.isResult()) {
            logInfo.setStatus("0");
        }
        return logInfo;
    }

    /**
     * Any type other than PHONE counts as email. Examples: ("phone", false) gives the SMS-failure
     * text, and ("email", true) gives the email-success text.
     */
    private static MultiLangEnumBridge getAppResultInfo(String type, boolean result) {
        MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("发送短信验证码成功", "LoginLogUtils_20", BOS_LOGIN);
        if (!result)
            langEnumBridge = new MultiLangEnumBridge("发送短信验证码失败", "LoginLogUtils_21", BOS_LOGIN);
        if (!PHONE.equals(type)) {
            langEnumBridge = new MultiLangEnumBridge("邮件发送成功", "LoginLogUtils_22", BOS_LOGIN);
            if (!result) {
                langEnumBridge = new MultiLangEnumBridge("邮件发送失败", "LoginLogUtils_23", BOS_LOGIN);
            }
        }
        return langEnumBridge;
    }

    /**
     * The admin flag takes precedence: the user string is then treated as a user name whatever the
     * type. Otherwise it is a phone number for PHONE and an email address for any other type.
     */
    private static Map<String, String> getUserInfo(Account account, String user, String type, boolean admin) {

        if (admin) {
            return LoginUserService.getErpUserInfoByUserName(account, user, Lang.get().name());
        }

        if (PHONE.equals(type))
            return LoginUserService.getErpUserInfoByPhone(account, user, Lang.get().name());
        return LoginUserService.getErpUserInfoByEmail(account, user, Lang.get().name());
    }

    /**
     * Calls the local ILogService directly instead of going through MServiceUtils as addLog does.
     * Errors in the user lookup or the send are logged and swallowed.
     */
    public static void addAppLog(AppLogParams logInfo) {
        try {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addLog(initAppLogInfo(logInfo));
        } catch (Exception e) {
            logger.error(e);
        }
    }

    public static AppLogParams initParams(HttpServletRequest servletRequest, Account currentCenter, String phone, String type) {
        // Client type comes from the request's user agent and is stored in lower case, for example
        // "mobile" or "web". The remote host is recorded as the IP, and the fourth constructor
        // argument is always true.
        String clientType = AgentUtil.isMobile(servletRequest) ? LoginClientEnum.MOBILE.name() : LoginClientEnum.WEB.name();
        return new AppLogParams(currentCenter, phone, type, true, clientType.toLowerCase(), NetAddressUtils.getRemoteHost(servletRequest));
    }
}
