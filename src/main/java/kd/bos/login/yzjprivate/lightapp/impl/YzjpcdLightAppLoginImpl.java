/*
 * Logs a Yunzhijia light-app user into the platform from a ticket. It resolves the tenant account
 * from the request, exchanges the ticket for an app context, and matches that context's mobile
 * value to an ERP user. On a match it creates a mobile-client session and redirects to the built
 * URL if that URL passes the environment check. Any exception is logged and swallowed, and every
 * outcome but that redirect ends on the login page.
 */
package kd.bos.login.yzjprivate.lightapp.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yzjprivate.lightapp.AppContext;
import kd.bos.login.yzjprivate.lightapp.YunzhijiaPcdTicketService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.NetAddressUtils;

public class YzjpcdLightAppLoginImpl  implements LightAppLogin {
    private static Log logger = LogFactory.getLog(YzjpcdLightAppLoginImpl.class);
    /**
     * One instance per login object, shared by every call to lightAppLogin.
     */
    private LoginManage loginManage = new LoginManage();

    @Override
    public void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String reqTenantNo,
                              String appId, String ticket) {
        try {
            //通过接口获取用户信息
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            // Optional.of throws on a null reqTenantNo; the outer catch logs that and falls
            // through to the login page.
            Account account = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.of(reqTenantNo)).getAccount();
            // A null context means the ticket was not resolved, so no session is created.
            AppContext appContext = YunzhijiaPcdTicketService.getContextByTicket(account.getTenantId(), appId, ticket);

	    // 查找对应的用户，创建session
            if (appContext != null) {
                account.getTenantId();
                Map<String,String> userInfo = null;
                //判断是否是手机号
                String mobile = appContext.getMobile();
                // The mobile value may hold a phone number or a user name; the check picks the
                // matching lookup.
                if (ValidationUtils.isPhone(mobile)) {
                    userInfo = LoginUserService.getErpUserInfoByPhone(account, mobile, lang.name());
                }
                else {
                    userInfo = LoginUserService.getErpUserInfoByUserName(account, mobile, lang.name());
                }

                // An empty map is treated like null, so neither creates a session.
                if ((userInfo != null && userInfo.size() > 0)) {
                    /// 新建session并存储用户信息
                    Map<String, String> YzjAppInfo = new HashMap<>();
                    // The app id and ticket are stored with the new session under these keys.
                    YzjAppInfo.put("yzjAppId",appId);
                    YzjAppInfo.put("yzjAppTicket",ticket);
                    SessionUtils.createNewSession(request, response, account, lang,
                            NetAddressUtils.getRemoteHost(request), userInfo, YzjAppInfo, LoginClientEnum.MOBILE);
                    // 判断当前地址是否是我们平台的地址
                    String redirectUrl = URLUtils.buildRedirectUrl(request);
                    String redirectWithJs = response.encodeRedirectURL(redirectUrl);
                    // If the URL fails this check, no redirect is sent.
                    if (LoginUtils.isSelfEnvironment(redirectWithJs, request, response)) {
                        response.sendRedirect(redirectWithJs);
                        return;
                    }
                }
            }
        }catch  (Exception e) {
            logger.error(e);
        }

        try {
            //跳转到登录页
            loginManage.showLoginPage(request, response);
        } catch (IOException e) {
            // An IOException while showing the login page is discarded.
            DisCardUtil.discard();
        }
    }
}
