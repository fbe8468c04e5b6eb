/*
 * Handles one-time-code login: the public sendMessage issues a numeric code by SMS, or by email
 * when the factor parameter is "email", after an optional image-code check, and login checks a
 * submitted SMS code and opens a session. Both paths share CacheLoginData entries keyed by account
 * id plus user name: the code itself for 300 seconds, a throttle entry under that key plus "limit"
 * that lives for the message timeout, and an error counter under that key plus TOTAL_TIMES. A send
 * has to come before login, because checkCode reads the code that the send stored. Every failure
 * is caught and written back as JSON with success false, so callers get a JSON body instead of an
 * exception.
 */
package kd.bos.login.actions;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.emun.TipLevel;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.EmailNoOpenException;
import kd.bos.login.service.MailService;
import kd.bos.login.service.dto.EmailInfo;
import kd.bos.login.service.session.SessionService;
import kd.bos.login.service.session.SessionServiceFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.IpControlService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.SmsService;
import kd.bos.login.user.UserService;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.EmailUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.utils.log.AppLogParams;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.login.utils.sms.LoginMessageUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.NetAddressUtils;

/**
 *
 * <h3>手机验证码登录相关</h3>
 * <ul>
 * <li>1.获取手机验证码</li>
 * <li>2.验证码登录</li>
 * </ul>
 *
 */

public class SMSLoginAction {

    /**
     * Resource project name passed to ResManager.loadKDString together with each message key
     * below.
     */
    private final static String BOS_LOGIN = "bos-login";

    /**
     * Key read from the map that UserService.getActiveCode returns in sendActiveMessage.
     */
    private final static String SUCCESS = "success";

    private final static String FORGID = "forgid";

    /**
     * Static and shared by all instances; each caught exception is logged here before it is turned
     * into a JSON error.
     */
    private static Log logger = LogFactory.getLog(LoginAction.class);
    
    /**
     * Key of the status code in the cloud verification result; dealActiveData treats "0" as
     * success and "4006" as an unregistered system.
     */
    private final static String ERRCODE = "errcode";
    
    /**
     * 限制时长：5分钟
     */
    private final static int LIMIT_TIMEOUT = 5 * 60;
    
    /**
     * 错误次数 
     */
    private final static String TOTAL_TIMES = "total_times";

    private SessionService sessionService = SessionServiceFactory.createSessionService();

    /**
     * 发送手机验证码
     * 1.校验图形验证码
     * 2.判断用户是否存在，如果存在则发送短信
     * 
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void sendMessage(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {

        // Sets the request language as current, so ResManager lookups and Lang.get() in the send
        // helpers use it.
        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);

        try {
            // The account resolved from the request; its id prefixes every cache key and lock key
            // below.
            Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
            // msgTimeout is the throttle window in seconds; it is sent to the client and used as
            // the lifetime of the limit entry. timeout goes to the image-code check.
            int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
            int timeout = MessageUtils.getSMSTimeOut();
            
            // The image-code check receives the response; when it fails, this method writes
            // nothing more and sends no code. Whether an image code is required comes from
            // needVerifyCode.
            if (!LoginUtils.proveVerifyCode(servletRequest, servletResponse,  true, needVerifyCode(currentCenter), timeout)) {
                return;
            }
            String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
            // 限流
            String limitKey = currentCenter.getAccountId() + userName + "limit";
            // Only the exact value "email" switches to the email channel; any other or missing
            // factor sends by phone. The email path rebuilds the account, the user and the limit
            // key itself.
            String factorType = servletRequest.getParameter("factor");
            if(factorType != null && "email".equals(factorType)){
                // 邮箱发送验证码
                sendByEmail(servletRequest,servletResponse);
                return;
            }
            // 发送手机验证码
            if (!sendPhoneCode(servletRequest,servletResponse,lang,currentCenter,msgTimeout,timeout,userName, limitKey)) {
                // sendPhoneCode returns false only after it has already written the reply for a
                // user with no phone, so nothing more is written here.
                return;
            }
            // 成功
            Map<String, Object> mpData = new HashMap<>(8);
            // Admins get a visible tip naming the last phone digits unless closeAdminTips is set.
            // Other users get only success and timeout, the same shape as the reply for an unknown
            // phone.
            if (AdminUtils.getAdminList().contains(userName)&&!ParametersUtils.closeAdminTips()) {//管理员
                Map<String, String> mapUser = LoginUserService.getErpUserInfoByPhone(currentCenter, userName, lang.getLangTag());
                //获取提示消息
                if (null != mapUser && mapUser.size() > 0) {
                    String adminPhone = mapUser.get("fphone");
                    // Keeps at most the last four characters. "13812345678" has length 11, so
                    // substring(7) gives "5678". A shorter value such as "12" clamps lastSize to 0
                    // and shows the whole string.
                    int lastSize = adminPhone.length() - 4;
                    if(lastSize < 0) {
                        lastSize = 0;
                    }
                    mpData.put("msg", String.format(ResManager.loadKDString("验证码已发送至手机尾号%s。",
                            "ResetPasswordAction_20", BOS_LOGIN, new Object[]{}), adminPhone.substring(lastSize)));
                    mpData.put("level", TipLevel.SUCCESS.getLevel());
                }
            }
            mpData.put("success", true);
            mpData.put("timeout", msgTimeout);
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
        } catch (KDException ex) {
            logger.error(ex);
            outputSMSExMsg(servletResponse, ex);
        } catch (Exception e) {
            logger.error(e);
            KDException systemError = new KDException(LoginErrorCode.loginBizException,
                new Object[]{ResManager.loadKDString("系统错误，请联系系统管理员。", "SMSLoginAction_5", BOS_LOGIN)});
            outputSMSError(servletResponse, systemError.getMessage());
        }
    }

    /**
     * Email variant of the send step, reached only from sendMessage after the image-code check. It
     * keeps the same throttle and code rules under the "emailLogin" cache type and writes its own
     * JSON error.
     */
    private void sendByEmail(HttpServletRequest servletRequest,HttpServletResponse servletResponse) throws IOException {
        try {
            Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
            Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
            // 邮箱方式
            String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
            String limitKey = currentCenter.getAccountId() + userName + "limit";
            // 搜索缓存中是否存在,缓存的key共用
            String attribute = CacheLoginData.getAttribute("emailLogin", limitKey);
            int msgTimeout = LoginMessageUtils.getMsgTimeout(currentCenter);
            if(attribute != null && attribute.trim().length() != 0){
                // 存在
                throw new KDException(LoginErrorCode.loginBizException,
                    new Object[]{String.format(ResManager.loadKDString(
                        "%s秒内仅能获取一次验证码，请稍后重试。",
                        "SMSLoginAction_10", BOS_LOGIN,
                        new Object[] {}), msgTimeout)});
            }
            boolean isAdmin = AdminUtils.getAdminList().contains(userName);
            // 查询用户邮箱
            Map<String, String> mapUser = LoginUserService.getUserInfo(currentCenter, userName, lang.getLangTag());
            String email = null;
            if (null != mapUser && mapUser.size() > 0 && StringUtils.isNotEmpty(mapUser.get("femail"))) {
                email = mapUser.get("femail");
                // 生成验证码
                String code = StringUtils.randomNumber(MessageUtils.getSMSCodelength());
                // 发送邮件
                sendEmail(currentCenter,email,code);
                // 缓存中存一份
                CacheLoginData.setAttribute("emailLogin", currentCenter.getAccountId() + userName, code, 5 * 60);
                // 邮件发送成功后存一份验证码，用于限流
                CacheLoginData.setAttribute("emailLogin", limitKey, code, msgTimeout);

                // The audit log records the user name for admins and the email address for
                // everyone else.
                AppLogParams logParams = LoginLogUtils.initParams(servletRequest, currentCenter, isAdmin ? userName :  email, "email");
                logParams.setAdmin(isAdmin);
                LoginLogUtils.addAppLog(logParams);

            }else{
                Map<String, Object> mpData = new HashMap<>(8);
                mpData.put("success", true);
                mpData.put("timeout", msgTimeout);
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return;
            }
            Map<String, Object> mpData = new HashMap<>(8);

            // Admin tip shows the masked address from EmailUtils.maskEmail; it is skipped when
            // closeAdminTips is set.
            if (isAdmin&&!ParametersUtils.closeAdminTips()) {//管理员
                //获取提示消息
                mpData.put("msg", String.format(ResManager.loadKDString("验证码已发送至邮箱%s。",
                    "SMSLoginAction_12", BOS_LOGIN, new Object[]{}),
                    EmailUtils.maskEmail(email)));
                mpData.put("level", TipLevel.SUCCESS.getLevel());
            }
            mpData.put("success", true);
            mpData.put("timeout", msgTimeout);
            String result = JSONUtils.toString(mpData);

            ActionUtil.writeResponseJson(servletResponse, result);
        } catch (KDException ex) {
            logger.error(ex);
            outputSMSExMsg(servletResponse, ex);
        } catch (Exception e) {
            logger.error(e);
            KDException systemError = new KDException(LoginErrorCode.loginBizException,new Object[]{ResManager.loadKDString("系统错误，请联系系统管理员。", "SMSLoginAction_5", BOS_LOGIN)});
            outputSMSError(servletResponse, systemError.getMessage());
        }

    }

    /**
     * 如果输出信息为复杂的levelCode，则特殊处理
     * @param servletResponse
     * @param ex
     * @throws IOException
     */
    private void outputSMSExMsg(HttpServletResponse servletResponse, KDException ex) throws IOException {
        // Only an ErrorCode whose code is exactly "levelCode" gets the WARN-level reply. A null
        // code or any other code falls back to the plain success=false message.
        ErrorCode code = ex.getErrorCode();
        if(code == null || !"levelCode".equals(code.getCode())) {
            outputSMSError(servletResponse, ex.getMessage());
        }else {
            // 存在提示信息
            Map<String, Object> mpData = new HashMap<>();
            mpData.put("success", false);
            mpData.put("msg", ex.getMessage());
            mpData.put("level", TipLevel.WARN.getLevel());
            String result = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, result);
        }
    }

    /**
     * 发送短信激活消息
     * @param phone
     */
    private void sendActiveMessage(Account currentCenter, String userName, String phone ,int timeout) {
        // Asks for an activation code for the phone. On success it caches "true" under account id
        // + user name + "actived" for timeout seconds; checkCode reads that flag to choose cloud
        // verification.
        Map<String, Object> mpData = UserService.getActiveCode(currentCenter, phone);//申请激活
        if (null != mpData.get(SUCCESS) && (boolean)mpData.get(SUCCESS)) {
            //缓存用户已激活标识
            CacheLoginData.setAttribute("smsLogin", getCacheKey(currentCenter.getAccountId() + userName, "actived"), "true", timeout);
            return;
        }else {
            // Any other result, including a missing success key, becomes an exception carrying the
            // map's "error" value.
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{mpData.get("error")});
        }
    }

    /**
     * The common failure reply {success:false, msg}. login uses it directly, and outputSMSExMsg
     * falls back to it.
     */
    private void outputSMSError(HttpServletResponse servletResponse, String message) throws IOException {
        Map<String, Object> mpData = new HashMap<>();
        mpData.put("success", false);
        mpData.put("msg", message);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
    }

    /**
     * 使用手机号验证码登录
     * 
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {

        Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
        LoginLangUtils.setLang(lang);

        String needVerifyCode = servletRequest.getParameter("needVerifyCode");
        int timeout = MessageUtils.getSMSTimeOut();
        try {
            String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
            Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty()).getAccount();
            // 验证短信验证码
            boolean checkFlag = false;
            // checkCode either returns true or throws. A false result, from the cloud branch with
            // a null or empty result map, ends the request without writing a response.
            checkFlag = checkCode(servletRequest, currentCenter, userName, lang);
            if (checkFlag) {
                //手机号登录处理
                loginByPhone(servletRequest, servletResponse, userName, currentCenter);
                return;
            }
            return;
        } catch (KDException ex) {
            // Unlike sendMessage, login writes the raw message of any exception instead of a
            // generic text, and never uses the WARN-level format.
            logger.error(ex);
            outputSMSError(servletResponse, ex.getMessage());
        }catch (Exception e) {
            logger.error(e);
            outputSMSError(servletResponse, e.getMessage());
        }
    }

    /**
     * 使用手机号登录
     *
     * @param request
     * @param response
     * @param user
     * @param currentCenter
     * @throws KDException
     * @throws IOException
     */
    private void loginByPhone(HttpServletRequest request,HttpServletResponse response, String user,Account currentCenter)
            throws KDException, IOException {
        //获取国际化语言
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        LoginLangUtils.setLang(lang);
        //根据电话号码查找用户信息
        Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
        if (userInfo == null || userInfo.size() <= 1) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{ResManager.loadKDString("您的账号在系统中不存在，请联系管理员。", "LoginAPI_16",
                BOS_LOGIN, new Object[0])});
        }else {
            String userName = userInfo.get("ftruename");
            //ip管控
            Map<String, Object> verifyIpResult = IpControlService.verifyIp(currentCenter, Long.parseLong(userInfo.get("userid")),NetAddressUtils.getRemoteHost(request));
            if (null != verifyIpResult && null != verifyIpResult.get("success") && !(boolean) verifyIpResult.get("success")) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{ String.format(ResManager.loadKDString("登录失败，当前用户受IP管控，请联系管理员。",
                    "LoginAction_21", BOS_LOGIN, new Object[]{}),"")});
            }
            
            // The session is created only after the user and IP checks pass; its token goes back
            // in the JSON reply.
            String accessToken = SessionUtils.createNewSession(request, response, currentCenter, lang, NetAddressUtils.getRemoteHost(request),userInfo, LoginClientEnum.WEB);
            
            // 缓存Eid及密钥信息
            Map<String, String> cacheKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
            
            // The Eid and key file are cached once per account: they are written only while that
            // account's cache is empty, so later logins leave an existing entry alone.
            if (cacheKey == null || cacheKey.size() == 0) {
                Map<String, String> mpYzjEidKeyData = new HashMap<>();
                mpYzjEidKeyData.put("Eid", currentCenter.getEid());
                mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile());
                CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);
            }

            // With no redirect parameter the target is index.html. Otherwise it is the whole query
            // string with every "redirect=" removed, so "redirect=a.html" gives "a.html". A target
            // outside the current environment whose host is not trusted falls back to the main
            // console page.
            String redirect = request.getParameter("redirect");
            // 判断是否存在
            if (StringUtils.isEmpty(redirect)) {
                redirect = "index.html";
            } else {
                String qs = request.getQueryString();
                
                if (qs != null) {
                    redirect = qs.replace("redirect=", "");
                }
                if (!LoginUtils.isSelfEnvironment(redirect, request, response) && !trustRedirectUrl(currentCenter, redirect)) {
                    redirect = "index.html?formId=pc_main_console";
                }
            }
            // The SMS send counter for this user is cleared only on a successful login, after the
            // session exists.
            LoginUtils.clearSmsSendTimes(currentCenter.getAccountId(), user);
            Map<String, Object> map = new HashMap<String, Object>();
            // errorcode 0 marks success in the reply.
            map.put("errorcode", 0);
            map.put("RedirectURL", redirect);
            map.put("accesstoken", accessToken);
            map.put("username", userName);
            String result = JSONUtils.toString(map);
            ActionUtil.writeResponseJson(response, result);
        }
    }
    
    /**
     * 发送短信
     * @param timeout
     * @param phone
     * @param code
     * @param sendMessage
     */
    private void sendMessage(Account currentCenter,String userName,int timeout, String phone, String code, String sendMessage,HttpServletRequest servletRequest) {

        // 判断是否允许发送短信
        Map<String, Object> sendSmsCheckResult = LoginUtils.isAllowSendSms(currentCenter.getAccountId(), userName);
        if (sendSmsCheckResult.get("success") != null
            && !Boolean.parseBoolean(sendSmsCheckResult.get("success").toString())) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[] {sendSmsCheckResult.get("message")});
        }
        boolean isAdmin = AdminUtils.getAdminList().contains(userName);
        AppLogParams logParams = LoginLogUtils.initParams(servletRequest, currentCenter, isAdmin ? userName : phone, "phone");
        logParams.setAdmin(isAdmin);
        // First tries the template send with the code and the current language. Only admins get a
        // second try with the plain text body. If both fail, MessageUtils.getSmsFailCause is
        // thrown, and the audit entry is added only after a successful send.
        boolean isOk = MessageUtils.sendMessage(phone, code, sendMessage, MessageUtils.getSignature(currentCenter),
            Lang.get());
        if(!isOk && isAdmin) {
            isOk = MessageUtils.sendMessage(phone, sendMessage, MessageUtils.getSignature(currentCenter));
        }
        if (!isOk) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[] {MessageUtils.getSmsFailCause()});
        }
        LoginLogUtils.addAppLog(logParams);
    }
    
    @SuppressWarnings("unchecked")
    private String dealActiveData(Account currentCenter, Map<String, Object> result, String userName, Lang lang) {
        // Turns the cloud verification result into an error message, where an empty string means
        // success. String.valueOf lets a numeric 0 or the string "0" match alike.
        String message = "";
        // 更新用户uid
        if (null != result.get(ERRCODE) && "0".equals(String.valueOf(result.get(ERRCODE)))) {
            // A missing data map or uid stores "0" as the uid.
            Map<String, Object> data = null != result.get("data") ? (Map<String, Object>)result.get("data") : null;
            String uid = "";
            if(null != data) {
                uid = null != data.get("uid") ? data.get("uid").toString() : "0";
            }else {
                uid = "0";
            }
            // The uid is saved on the user found by email when the user name looks like an email,
            // and by phone otherwise.
            if (ValidationUtils.isEmail(userName)) {
                LoginUserService.updateErpUserInfoByEmail(currentCenter, userName, uid).booleanValue();
            }else {
                LoginUserService.updateErpUserInfoByPhone(currentCenter, userName, uid).booleanValue();
            }
        }else if(null != result.get(ERRCODE) && "4006".equals(String.valueOf(result.get(ERRCODE)))){
            // Any other code returns the English description for "en" or "en_US" and the Chinese
            // one for other languages; this includes a missing ERRCODE.
            message = ResManager.loadKDString("系统未注册，请先联系管理员同步许可。","ResetPasswordAction_80",BOS_LOGIN,new Object[]{});
        }else if (lang != null && (lang.name().equalsIgnoreCase("en") || lang.name().equalsIgnoreCase("en_US"))) {
            message = result.get("description") != null ? result.get("description").toString() : "";
        } else {
            message = result.get("DESCRIPTION_CN") != null ? result.get("DESCRIPTION_CN").toString() : "";
        }
        return message;
    }
    
    /**
     * 生成缓存key
     * @param prefix
     * @param suffix
     * @return
     */
    private static String getCacheKey(String prefix, String suffix) {
        // Plain concatenation with no separator: prefix "A1138" and suffix "actived" give
        // "A1138actived".
        StringBuilder cacheKey = new StringBuilder();
        cacheKey.append(prefix).append(suffix);
        return cacheKey.toString();
    }
    
    private static boolean isNew(HttpServletRequest request) {
        // True only for the exact string "true"; a missing value, an empty value or "TRUE" all
        // give false.
        String isNew = request.getParameter("isNew");
        if (StringUtils.isNotEmpty(isNew) && "true".equals(isNew)) {
            return true;
        }
        return false;
    }
    
    /**
     * 是否需要激活
     * @param request
     * @return
     */
    private static boolean isNeedActive(HttpServletRequest request) {
        // Defaults to true. Only the exact string "false" turns activation off, so a missing
        // parameter counts as needing it.
        String needActiveStr = request.getParameter("needActive");
        if (StringUtils.isNotEmpty(needActiveStr) && "false".equals(needActiveStr)) {
            return false;
        }
        return true;
        
    }
    
    /**
     * 验证验证码
     * @param servletRequest
     * @param currentCenter
     * @param userName
     * @param lang
     * @return
     */
    private boolean checkCode(HttpServletRequest servletRequest, Account currentCenter, String userName, Lang lang) {
        boolean checkFlag = false;
        // 前端传入的短信验证码
        String mobileCode = servletRequest.getParameter("smsCode");
        String isActived = CacheLoginData.getAttribute("smsLogin", getCacheKey(currentCenter.getAccountId() + userName, "actived"));
        // The cloud branch runs only when activation is needed, the client marks the user as new,
        // and sendActiveMessage left the "actived" flag. In every other case the code is compared
        // with the one that sendPhoneCode cached.
        if (isNeedActive(servletRequest) && isNew(servletRequest) && StringUtils.isNotEmpty(isActived)) {
            // 验证云合作平台接口
            Map<String, Object> result = UserService.verifyCloudCode(currentCenter, userName, mobileCode);
            if (null != result && result.size() > 0) {
                //处理申请激活返回的数据，如果没有问题，返回true
                String message = dealActiveData(currentCenter, result, userName, lang);
                if (!StringUtils.isEmpty(message)) {
                    throw new KDException(LoginErrorCode.loginBizException, new Object[] {message});
                }
                checkFlag = true;
            }
        }else {
            // 判断缓存是否存在
            String code = CacheLoginData.getAttribute("smsLogin", currentCenter.getAccountId() + userName);
            if (StringUtils.isNotEmpty(code)) {
                // 判断验证码是否一致
                if (code.equals(mobileCode)) {
                    checkFlag = true;
                } else {
                    String errorTimes = CacheLoginData.getAttribute("smsLogin", currentCenter.getAccountId() + userName + TOTAL_TIMES);
                    // The count is checked before it is raised. Wrong tries store 1, 2, 3, 4; on
                    // the fifth wrong try the stored 4 is above 3, so both the counter and the
                    // code are removed and a new code must be requested.
                    if (StringUtils.isNotBlank(errorTimes) && Integer.parseInt(errorTimes) > 3) {
                        // 这里删除主要是为了让用户再次触发验证码，接口有限流
                        CacheLoginData.remove("smsLogin", currentCenter.getAccountId() + userName + TOTAL_TIMES);
                        CacheLoginData.remove("smsLogin", currentCenter.getAccountId() + userName);
                        throw new KDException(LoginErrorCode.loginBizException, new Object[] {
                            String.format(ResManager.loadKDString("手机验证码错误或已过期。", "SMSLoginAction_6", BOS_LOGIN, new Object[0]),
                                userName)});
                    }

                    if (StringUtils.isEmpty(errorTimes)){
                        errorTimes = "0";
                    }
                    errorTimes = String.valueOf(Integer.parseInt(errorTimes) + 1);
                    // Rewriting the counter restarts its 300-second lifetime on every wrong try.
                    CacheLoginData.setAttribute("smsLogin", currentCenter.getAccountId() + userName + TOTAL_TIMES, errorTimes, 5 * 60);
                    throw new KDException(LoginErrorCode.loginBizException, new Object[] {
                        String.format(ResManager.loadKDString("手机验证码错误或已过期。", "SMSLoginAction_6", BOS_LOGIN, new Object[0]),
                            userName)});
                }
            } else {
                // 提示验证码过期获取不正确
                throw new KDException(LoginErrorCode.loginBizException, new Object[] {
                    String.format(ResManager.loadKDString("手机验证码错误或已过期。", "SMSLoginAction_7", BOS_LOGIN, new Object[0]),
                        userName)});
            }
        }
        // After a successful check, the code, the account's "randomCode" entry and the counter are
        // removed, so the same code can't pass a second time.
        if (checkFlag) {
            // 这里删除主要是为了让用户再次触发验证码，接口有限流
            CacheLoginData.remove("smsLogin", currentCenter.getAccountId() + userName);
            CacheLoginData.remove("smsLogin", currentCenter.getAccountId() + "randomCode");
            CacheLoginData.remove("smsLogin", currentCenter.getAccountId() + userName + TOTAL_TIMES);
        }
        return checkFlag;
    }

    /**
     * Sends the SMS code while holding a distributed lock keyed by account id + user name, so
     * sends for one user don't overlap. Returns true after a send and false after writing the
     * no-phone reply. Failures are rethrown as KDException, and business errors keep their error
     * code.
     */
    private boolean sendPhoneCode(HttpServletRequest servletRequest,HttpServletResponse servletResponse,Lang lang,Account currentCenter,int msgTimeout,int timeout,String userName,String limitKey) {
        DLock lock = null;
        try {
            // 在此增加锁
            lock = DLock.create(currentCenter.getAccountId() + userName);
            // If the lock is not taken within 3000 ms, this returns true without sending or
            // caching, and the caller replies as it does after a send.
            if (!lock.tryLock(3000)) {
                return true;
            }
            // 搜索缓存中是否存在
            String attribute = CacheLoginData.getAttribute("smsLogin", limitKey);
            if (attribute != null && attribute.trim().length() != 0) {
                // 存在
                throw new KDException(LoginErrorCode.loginBizException,
                    new Object[] {String.format(ResManager.loadKDString("%s秒内仅能获取一次验证码，请稍后重试。",
                        "SMSLoginAction_10", BOS_LOGIN, new Object[] {}),
                        msgTimeout)});
            }
            Map<String, String> mapUser = LoginUserService.getUserInfo(currentCenter, userName, lang.getLangTag());
            String phone = null;
            if (null != mapUser && mapUser.size() > 0 && StringUtils.isNotEmpty(mapUser.get("fphone"))) {
                // 存在手机号随机生成一个验证码进行发送
                phone = mapUser.get("fphone");
            } else {
                // No phone on record: writes the same success/timeout reply as a real send, and
                // false tells the caller not to write again.
                Map<String, Object> mpData = new HashMap<>(8);
                mpData.put("success", true);
                mpData.put("timeout", msgTimeout);
                String result = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, result);
                return false;
            }
            // 生成验证码
            String code = StringUtils.randomNumber(MessageUtils.getSMSCodelength());
            String sendMessage = MessageUtils.getSMSContent(code);
            //发送短信
            sendMessage(currentCenter,userName,timeout, phone, code, sendMessage,servletRequest);
            // 3. 发送成功后存一份验证码
            CacheLoginData.setAttribute("smsLogin", currentCenter.getAccountId() + userName, code, 5 * 60);
            // 4. 发送成功后存一份验证码，用于限流
            CacheLoginData.setAttribute("smsLogin", limitKey, code, msgTimeout);
            return true;
        } catch (KDException e) {
            logger.error("sendMessage", e);
            throw new KDException(e.getErrorCode(),new Object[] {e.getMessage()});
        } catch (Exception e) {
            logger.error("sendMessage", e);
            throw new KDException(LoginErrorCode.loginBizException, new Object[] {e.getMessage()});
        }finally {
            // The lock is released on every path, including early returns and rethrows.
            if(lock != null) {
                lock.unlock();
            }
        }
    }
    
    /**
     * 如果手机号码没有加上前缀，则加上86-
     * @param phone
     * @return
     */
    private String verifyPhoneNumber(String phone) {
        // Adds the "86-" prefix only to a non-null number without a dash, e.g. "13800000000"
        // becomes "86-13800000000". A number that contains "-" is passed through unchanged.
        if (phone != null && !phone.contains("-")) {
            phone = "86-" + phone;
        }
        return LoginUtils.verifyPhoneNumber(phone);
    }
    
    /**
     * 是否需要验证图形码
     * @return
     */
    private boolean needVerifyCode(Account currentCenter) {
        // An image code is required unless the account parameter holds some non-empty value other
        // than "true". An empty or missing value keeps the default.
        String needVerifyCode = DefaultParameterService.getDefaultParamsConfig(currentCenter, "bos_svc_login_needVerifyCode");
        if (!StringUtils.isEmpty(needVerifyCode) && !"true".equals(needVerifyCode)) {
            return false;
        }
        // 默认需要验证码
        return true;
    }
    
    private boolean trustRedirectUrl(Account currentCenter, String redirect) {
        String trustRedirectUrl =
            DefaultParameterService.getDefaultParamsConfig(currentCenter, "bos_svc_login_trustRedirectUrl");
        // The parameter is a semicolon-separated list; blank entries and entries without a
        // parseable host are skipped. Only hosts are compared, ignoring case: entry "example.com"
        // accepts "example.com" and "a.example.com" but not "badexample.com", because the suffix
        // must include the dot.
        if (StringUtils.isNotBlank(trustRedirectUrl)) {
            String redirectHost = hostOf(redirect);
            // A redirect whose host can't be parsed is never trusted.
            if (redirectHost == null) {
                return false;
            }
            redirectHost = redirectHost.toLowerCase(Locale.ROOT);
            String[] trustRedirectUrlArray = trustRedirectUrl.split(";");
            for (String trustUrl : trustRedirectUrlArray) {
                if (StringUtils.isBlank(trustUrl)) {
                    continue;
                }
                String trustHost = hostOf(trustUrl);
                if (trustHost == null) {
                    continue;
                }
                trustHost = trustHost.toLowerCase(Locale.ROOT);
                if (redirectHost.equals(trustHost) || redirectHost.endsWith("." + trustHost)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String hostOf(String url) {
        String value = url.trim();
        if (value.startsWith("//")) {
            value = "http:" + value;
        } else if (!value.contains("://")) {
            value = "http://" + value;
        }
        try {
            return new URI(value).getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String,Object> sendEmailByCommonChannel(String email, String code){
        // Starts from success=false, so an exception (logged at info level) or a null service
        // result reports failure; otherwise the remote service's map is returned as it came. The
        // code travels in the EmailInfo url field with a fixed template code.
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", false);
        try {
            EmailInfo emailInfo = new EmailInfo();
            emailInfo.setReceiverEmail(email);
            emailInfo.setTemplateCode("10011");
            emailInfo.setUrl(code);
            Object data = DispatchServiceHelper.invokeBOSService("com-service", "ICommonEmailService", "sendEmail", new Object[]{emailInfo});
            if (data!=null){
                result = (Map<String,Object>)data;
            }
        }catch (Exception e){
            logger.info("PersonInformationPlugin#sendEmailByCommonChannel",e);
        }
        return result;
    }

    /**
     * 调用邮箱服务发送邮件
     * @param currentCenter
     * @param email
     * @param code
     */
    private void sendEmail(Account currentCenter,String email, String code){
        // When the account's email channel is disabled, the common email service is tried, and
        // EmailNoOpenException is thrown unless it reports success "true". Otherwise MailService
        // sends the mail, and any exception reaches sendByEmail before anything is cached.
        if (!SmsService.isMsgChannelEnable(currentCenter, "email")){
            Map<String, Object> mpData = sendEmailByCommonChannel(email,code);
            if (mpData == null || !Boolean.parseBoolean(String.valueOf(mpData.get("success")))){
                throw new EmailNoOpenException();
            }
            return;
        }

        MailService mailService = new MailService();
        mailService.sendEmailByLogin(email,code);
    }
}
