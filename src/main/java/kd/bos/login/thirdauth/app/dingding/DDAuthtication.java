/*
 * Authenticates a dd app request by turning its code into a user through DDUtils, and returns the
 * user's mobile number as the login identifier. Each step must succeed before the next one runs:
 * app key, secret, access token, user id and user info. The first failure returns an unsuccessful
 * result carrying a message instead of throwing.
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
public class DDAuthtication extends ThirdAppAuthtication {


    private static final String ERRMSG = "errmsg";

    private static Log logger = LogFactory.getLog(DDAuthtication.class);

    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        String app_type = request.getParameter("apptype");
        request.getParameter("code");
        // The match ignores case, so apptype values of dd or DD are both handled; any other or
        // missing apptype is declined.
        return !StringUtils.isEmpty(app_type) && app_type.equalsIgnoreCase("dd");
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {

        AppAuthResult result = new AppAuthResult();
        // The result starts as a failure, so every early return below reports failure. A missing
        // apptype returns without any error message.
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
        // The secret is looked up by the app key from the request, under the current account.
        String appsecret = StringUtils.getTrimedBlank(DDUtils.getAppSecret(appkey, currentCenter));
        if (StringUtils.isEmpty(appsecret)) {
            result.setErrorMessage("dd login: appsecret is blank !");
            return result;
        }

        RevProxyUtil.getTenantCode(request);
        // One access token, obtained from the key and secret, serves both the user-id call and the
        // user-info call that follow.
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
        // An errcode of 0 marks a successful user-info reply. Any other value fails, with the
        // reply's errmsg appended to the message.
        if (!"0".equals(userMap.get("errcode").toString())) {
            result.setErrorMessage("dd：an error occurred while getting userInfo, " + userMap.get(ERRMSG));
            return result;

        }
        Object mobile = userMap.get("mobile");
        // Even a successful user-info reply fails the login when its mobile is missing or empty,
        // because the mobile is the identifier handed back.
        if (mobile == null || StringUtils.isEmpty(mobile.toString())) {
            result.setErrorMessage("dd：user mobile is null !");
            return result;
        }
        // On success the mobile becomes the user flag with type MOBILE_PHONE, and the request's
        // apptype value is kept as the app type.
        result.setSucceed(true);
        result.setUserFlag(mobile.toString());
        result.setAppType(app_type);
        result.setUserType(UserType.MOBILE_PHONE);

        return result;
    }

}
