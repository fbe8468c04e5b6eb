/*
 * Authenticates a dd app request and returns either the user's email or mobile as the login
 * identifier, chosen by a login type configured for the account and tenant. Validation failures
 * are raised as KDException with DDErrorMsg codes inside one try block. The catch turns them into
 * a third-app log entry and an error message, so callers always receive a result instead of an
 * exception. Only an empty user id and a missing apptype or code return directly, without any log
 * entry.
 */
package kd.bos.login.thirdauth.app.dingding;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.log.ThirdAppLogInfo;
import kd.bos.login.utils.log.ThirdAppLogUtils;
import kd.bos.util.RevProxyUtil;

/**
 * 新钉钉实现
 *
 */
public class DDAuthticationPublic extends ThirdAppAuthtication {
    
    
    private static final String ERRMSG = "errmsg";
    
    private static Log logger = LogFactory.getLog(DDAuthticationPublic.class);
    
    /**
     * 判断逻辑是否需要由当前类处理
     * 
     * @param request
     * @param currentCenter
     * @return
     */
    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        String appType = request.getParameter("apptype");
        request.getParameter("code");
        // Matching ignores case, so an apptype of dd or DD selects this class; the code parameter
        // is not checked here.
        if (!StringUtils.isEmpty(appType) && appType.equalsIgnoreCase("dd")) {
           return true;
        }
        return false;
    }
    
    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        
        AppAuthResult result = new AppAuthResult();
        // The result defaults to failure, and it is returned as-is whenever a check below returns
        // early or an exception is caught.
        result.setSucceed(false);
        String appType = request.getParameter("apptype");
        if (StringUtils.isEmpty(appType)) {
            return result;
        }
        String code = request.getParameter("code");
        if (StringUtils.isEmpty(code)) {
            result.setErrorMessage("code is null");
            return result;
        }
        String appkey = request.getParameter("appkey");
        // Both values are read before the try block so the catch can attach them to the log entry;
        // either may be null.
        String corpid = request.getParameter("corpid");
        try {
            String tenant = RevProxyUtil.getTenantCode(request);
            // The login type is fetched before any other check, and it later decides whether
            // getAppAuthResult returns the email or the mobile.
            String loginType = DDUtils.getLoginType(currentCenter, tenant);
            
            // 参数小错
            if (StringUtils.isEmpty(appkey)) {
                throw new KDException(new ErrorCode("DDErrorMsg_2", DDErrorMsg.getCodeMsg("DDErrorMsg_2")));
            }
            
            // An app key that DDUtils does not report as enabled is rejected before its secret is
            // looked up.
            if(!DDUtils.isDDEnable(appkey)) {
            	throw new KDException(new ErrorCode("DDErrorMsg_9", DDErrorMsg.getCodeMsg("DDErrorMsg_9")));
            }
            String appsecret = StringUtils.getTrimedBlank(DDUtils.getAppSecret(appkey, currentCenter));
            if (StringUtils.isEmpty(appsecret)) {
                throw new KDException(new ErrorCode("DDErrorMsg_3", DDErrorMsg.getCodeMsg("DDErrorMsg_3")));
            }
           
            // This variant of the token call is used so that failures come back as exceptions for
            // the catch blocks below to handle.
            String access_token = DDUtils.getAccessTokenWithException(appkey, appsecret, currentCenter);
            if (StringUtils.isEmpty(access_token)) {
                throw new KDException(new ErrorCode("DDErrorMsg_4", DDErrorMsg.getCodeMsg("DDErrorMsg_4")));
            }
            logger.info("dd: code is : " + code);
            String userId = DDUtils.getUserIdWithEcception(access_token, code, currentCenter);
            // Unlike the other checks, an empty user id returns directly with a message and writes
            // no third-app log entry.
            if (StringUtils.isEmpty(userId)) {
                logger.info("dd：userId is null !");
                result.setErrorMessage("userId is null !");
                return result;
            }
            HashMap<String, Object> userMap = DDUtils.getUserInfoWithException(access_token, userId, currentCenter);
            if (null == userMap) {
                throw new KDException(new ErrorCode("DDErrorMsg_6", DDErrorMsg.getCodeMsg("DDErrorMsg_6")));
            }
            // An errcode other than 0 fails with DDErrorMsg_13, and the reply's errmsg is passed
            // along as an argument.
            if (!"0".equals(userMap.get("errcode").toString())) {
                throw new KDException(new ErrorCode("DDErrorMsg_13", DDErrorMsg.getCodeMsg("DDErrorMsg_13")),
                    userMap.get(ERRMSG).toString());
            }
            
            // A KDException thrown while building the result, for a missing email or mobile, is
            // caught by the handler below.
            return getAppAuthResult(loginType, userMap, appType);
        }
        catch (KDException kde) {
            ErrorCode errorCode = kde.getErrorCode();
            // An exception without an error code gets an empty resource id, which is then checked
            // against DDErrorMsg like any other code.
            String resourceId = errorCode != null ? errorCode.getCode() : "";
            // codeExist records whether DDErrorMsg knows this code, and it is passed on to the log
            // wrapper.
            boolean codeExist = StringUtils.isNotEmpty(DDErrorMsg.getCodeMsg(resourceId));
            ThirdAppLogInfo thirdAppLogInfo = ThirdAppLogUtils.wrapThirdAppLogInfo(kde, request, codeExist);
            // The log entry is tagged with third type 2, and the app key is recorded as the agent
            // id alongside the corp id.
            thirdAppLogInfo.setThirdType(2L);
            thirdAppLogInfo.setCorpid(corpid);
            thirdAppLogInfo.setAgentid(appkey);
            ThirdAppLogUtils.addLog(thirdAppLogInfo);
            result.setErrorMessage(kde.getMessage());
        }
        catch (Exception e) {
            // Any other exception is only written to the application log; the caller still gets a
            // failed result carrying that exception's message.
            logger.info("appAuthtication error", e);
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 方法描述：获取登录成功之后userinfo信息
     * 
     * @param loginType 配置的登录的类型
     * @param userMap 钉钉返回的信息集合
     * @param appType app类型
     * @return AppAuthResult 钉钉验证成功之后返回的结果信息
     */
    private AppAuthResult getAppAuthResult(String loginType, HashMap<String, Object> userMap, String appType) {
        AppAuthResult result = new AppAuthResult();
        result.setSucceed(true);
        result.setAppType(appType);
        // The login type is compared without regard to case, so EMAIL or email selects the email
        // branch; a null or any other value falls back to the mobile.
        if ("email".equalsIgnoreCase(loginType)) {
            // 邮箱
            String email = StringUtils.getStringValue(userMap.get("orgEmail"));
            // orgEmail is preferred, and the plain email field is used only when orgEmail is
            // empty.
            if (StringUtils.isEmpty(email)) {
                email = StringUtils.getStringValue(userMap.get("email"));
                
            }
            if (StringUtils.isEmpty(email)) {
                // If both email fields are empty, DDErrorMsg_7 is thrown and the appAuthtication
                // catch handles it.
                throw new KDException(new ErrorCode("DDErrorMsg_7", DDErrorMsg.getCodeMsg("DDErrorMsg_7")));
            }
            
            result.setUserFlag(email);
            result.setUserType(UserType.EMAIL);
        }
        else {
            // 取手机号
            String mobile = StringUtils.getStringValue(userMap.get("mobile"));
            if (StringUtils.isEmpty(mobile)) {
                // An empty mobile fails with DDErrorMsg_8, which is again caught and logged by
                // appAuthtication.
                throw new KDException(new ErrorCode("DDErrorMsg_8", DDErrorMsg.getCodeMsg("DDErrorMsg_8")));
            }
            result.setUserFlag(mobile);
            result.setUserType(UserType.MOBILE_PHONE);
        }
        return result;
    }
}
