/*
 * Sign-in from the platform's own light-app entry (apptype ending in _sky, entry role other than 1): the
 * one-time code stands for the WeCom user id that the WeCom sign-in cached for it, and that user's
 * bas_immapping row (imtype 3) names the platform user.
 */
package kd.bos.login.thirdauth.app.sky;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SkyAuthtication extends ThirdAppAuthtication {

    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        String appType = request.getParameter("apptype");
        return appType != null && appType.endsWith("_sky") && !"1".equals(request.getParameter("entryRole"))
                && StringUtils.isNotEmpty(request.getParameter("code"));
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        AppAuthResult result = new AppAuthResult();
        result.setSucceed(false);
        String appType = request.getParameter("apptype");
        String wxUserId = CacheLoginData.getAttribute(appType, request.getParameter("code"));
        if (StringUtils.isEmpty(wxUserId)) {
            result.setErrorMessage("sky login: code is invalid or expired !");
            return result;
        }
        DynamicObjectCollection mapping = QueryServiceHelper.query("bas_immapping", "userid",
                new QFilter[]{new QFilter("openid", "=", wxUserId), new QFilter("imtype", "=", 3)});
        if (mapping.isEmpty() || StringUtils.isEmpty(mapping.get(0).getString("userid"))) {
            result.setErrorMessage("sky login: user is not bound !");
            return result;
        }
        result.setSucceed(true);
        result.setUserFlag(mapping.get(0).getString("userid"));
        result.setUserType(UserType.USER_ID);
        result.setAppType(appType);
        return result;
    }
}
