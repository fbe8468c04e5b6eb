/*
 * Authenticates a dd app request the same way as the mobile-based variant, but returns the user's
 * email as the login identifier. It accepts exactly the same requests, apptype dd in any letter
 * case. It follows the same chain of app key, secret, access token, user id and user info, and
 * stops at the first missing value with an unsuccessful result and a message. Only the final step
 * differs: it reads the email field of the user info and marks the result with type EMAIL.
 */
package kd.bos.login.thirdauth.app.dingding;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.StringUtils;
import kd.bos.util.RevProxyUtil;

@Deprecated
public class DDAuthticationEmail extends ThirdAppAuthtication {


    private static final String ERRMSG = "errmsg";

    private static Log logger = LogFactory.getLog(DDAuthtication.class);

    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        String app_type = request.getParameter("apptype");
        request.getParameter("code");
        // Only the apptype decides; a value of dd in any case is accepted, whatever the other
        // parameters hold.
        return !StringUtils.isEmpty(app_type) && app_type.equalsIgnoreCase("dd");
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {

        AppAuthResult result = new AppAuthResult();
        // The result starts as a failure, so each early return reports failure; a missing apptype
        // returns with no message.
        result.setSucceed(false);
        String app_type = request.getParameter("apptype");
        if (StringUtils.isEmpty(app_type))
            return result;
        String code = request.getParameter("code");
        if (StringUtils.isEmpty(code)) {
            result.setErrorMessage("code is null");
            return result;
        }
        String appkey = request.getParameter("appkey");
        if (StringUtils.isEmpty(appkey)) {
            result.setErrorMessage("dd login: appkey is blank !");
            return result;
        }
        String appsecret = StringUtils.getTrimedBlank(DDUtils.getAppSecret(appkey, currentCenter));
        if (StringUtils.isEmpty(appsecret)) {
            result.setErrorMessage("dd login: appsecret is blank !");
            return result;
        }

        RevProxyUtil.getTenantCode(request);
        // The token from the key and secret is reused for both later calls, the user-id lookup and
        // the user-info lookup.
        String access_token = DDUtils.getAccess_token(appkey, appsecret, currentCenter);
        if (StringUtils.isEmpty(access_token)) {
            result.setErrorMessage("dd：access_token is null !");
            return result;
        }
        logger.info("dd: code is : " + code);
        String userId = DDUtils.getUserId(access_token, code, currentCenter);
        if (StringUtils.isEmpty(userId)) {
            result.setErrorMessage("userId is null !");
            return result;
        }
        HashMap<String, Object> userMap = DDUtils.getUserInfo(access_token, userId, currentCenter);
        if (null == userMap) {
            result.setErrorMessage("dd：an error occurred while getting userInfo");
            return result;
        }
        // Any errcode other than 0 in the user-info reply is treated as failure, and its errmsg is
        // appended.
        if (!"0".equals(userMap.get("errcode").toString())) {
            result.setErrorMessage("dd：an error occurred while getting userInfo, " + userMap.get(ERRMSG));
            return result;

        }
        // getStringValue turns the raw map value into a string before the emptiness check, so a
        // missing email entry is handled here rather than by calling toString on it.
        String email = StringUtils.getStringValue(userMap.get("email")); 
        if(StringUtils.isEmpty(email)) {
        	// An empty email fails the login even when the reply's errcode was 0, since the email
        	// is the identifier returned.
        	result.setErrorMessage("dd：user email is null !" + userMap.get(ERRMSG));
            return result;
        }
        result.setSucceed(true);
        
        // On success the email is the user flag with type EMAIL, and the request's apptype is kept
        // as the app type.
        result.setUserFlag(email);
        result.setAppType(app_type);
        result.setUserType(UserType.EMAIL);

       
        return result;
    }

}
