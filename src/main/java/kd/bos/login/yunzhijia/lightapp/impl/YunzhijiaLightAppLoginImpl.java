/*
 * Signs a user in from a light-app launch. The ticket is traded for an identity through
 * YunzhijiaTicketService, the tenant account is chosen from the request's tenant number or else
 * the identity's eid, and the ERP user is then looked up by openid. Verifier classes named in a
 * system property may veto the login; on success a mobile session is created and the browser is
 * redirected. Every other outcome, including any exception, ends on the unified login page.
 */
package kd.bos.login.yunzhijia.lightapp.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyEnum;
import kd.bos.login.verfiy.VerifyResult;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * 云之家轻应用接入登录实现方法<br>
 *
 */
public class YunzhijiaLightAppLoginImpl implements LightAppLogin {
    private static final String BOS_LOGIN = "bos-login";
    private Log logger = LogFactory.getLog(YunzhijiaLightAppLoginImpl.class);
    /**
     * System property holding comma-separated, fully qualified names of BaseVerifier classes,
     * which are run in order.
     */
    private static final String LOGIN_VERIFY = "login_verfiers";
    private static final String LOGIN_ADDR = "/login.do";
    private static final String ACCOUNT_ID = "accountId";
    /**
     * Used only to render the fallback login page.
     */
    private LoginManage loginManage = new LoginManage();

    @Override
    public void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String reqTenantNo, String appId, String ticket) {
        try {
            // 获取当前登录语言
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            // Public-cloud credentials apply, and a registered appId swaps in its own id and
            // secret. Failures throw KDException, which is caught below and only logged.
            YunzhijiaAppContext appCtx = YunzhijiaTicketService.getContextByTicket(ticket,appId);
            if (appCtx != null){
                Account currentCenter = null;
                //未从请求数据中获得租户代码时，使用eid获取系统中的租户
                if (StringUtils.isEmpty(reqTenantNo)) {
                    currentCenter = LoginAccountFactory.createInstanceByEid(appCtx.getEid()).getAccount();
                } else {
                    currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.of(reqTenantNo)).getAccount();
                }
                if (currentCenter != null) {
                    //获取用户信息
                    Map<String,String> user = LoginUserService.getErpUserInfo(currentCenter,appCtx.getOpenid(),lang.name());
                    // getErpUserInfo reports success as the text 1, compared case-insensitively;
                    // any other value falls through to the login page with no message.
                    if("1".equalsIgnoreCase(user.get("success"))) {
                        //额外的验证器
                        String allVerifies = System.getProperty(LOGIN_VERIFY);
                        //验证器不为空则执行验证，否则直接登录
                        if (!org.apache.commons.lang.StringUtils.isEmpty(allVerifies)) {
                            // Each verifier receives the user row's fields keyed by VerifyEnum,
                            // plus the appNumber request parameter, the full parameter map and the
                            // account.
                            Map<Object, String> systemParameters = new HashMap<>();
                            systemParameters.put(VerifyEnum.DB_DRIVER, user.get("db_driver"));
                            systemParameters.put(VerifyEnum.DB_URL, user.get("db_url"));
                            systemParameters.put(VerifyEnum.E_ID, user.get("feid"));
                            systemParameters.put(VerifyEnum.USER_ID, user.get("fid"));
                            systemParameters.put(VerifyEnum.OPEN_ID, user.get("fopenid"));
                            systemParameters.put(VerifyEnum.ORGNIZATION_ID, user.get("forgid"));
                            systemParameters.put(VerifyEnum.USER_TYPE, user.get("userType"));
                            systemParameters.put(VerifyEnum.TRUE_NAME, user.get("ftruename"));
                            systemParameters.put(VerifyEnum.PHONE, user.get("fphone"));

                            String appNumber = request.getParameter("appNumber");
                            systemParameters.put(VerifyEnum.APP_ID, appNumber);
                            logger.info("appNumber=" + appNumber);

                            boolean isSuccess = false;
                            String errorMessage = "";
                            logger.info("LOGIN_VERIFY=" + allVerifies);
                            String[] verifiers = allVerifies.split(",");

                            // Each class is created reflectively with a no-arg constructor, so an
                            // unknown class name throws outside the inner try and ends on the
                            // login page. The first failing result stops the loop: with verifiers
                            // A,B where A passes and B fails, B's message is shown. An exception
                            // inside verify shows a generic system-error text instead.
                            for (String verify : verifiers) {
                                BaseVerifier verifier = (BaseVerifier) Class.forName(verify.trim()).newInstance();
                                try {
                                    VerifyResult result = verifier.verify(systemParameters, request.getParameterMap(), currentCenter);
                                    isSuccess = result.isSucceed();
                                    errorMessage = result.getErrorMessage();
                                    if (!isSuccess) {
                                        break;
                                    }
                                } catch (Exception e) {
                                    logger.error(e);
                                    errorMessage = ResManager.loadKDString("系统错误，请联系系统管理员。", "YunzhijiaLightAppLoginImpl_0", "bos-login", new Object[0]);
                                    break;
                                }
                            }
                            // webAlert answers with the message and returns, creating no session
                            // and showing no login page.
                            if (!isSuccess) {
                                HttpUtils.webAlert(response, errorMessage);
                                return;
                            }
                            logger.info("verified result=" + isSuccess);
                        }
                        //创建会话
                        Map<String, String> YzjAppInfo = new HashMap<String, String>();
                        YzjAppInfo.put("yzjAppId",appId);
                        YzjAppInfo.put("yzjAppTicket",ticket);
                        String accountId = request.getParameter(ACCOUNT_ID);
                        // The session is tagged as a MOBILE client and records the caller's remote
                        // host.
                        SessionUtils.createNewSession(request, response, currentCenter, lang, NetAddressUtils.getRemoteHost(request), user,YzjAppInfo,LoginClientEnum.MOBILE);
                        // URLUtils derives the redirect target from the request; the return that
                        // follows skips the fallback login page.
                        String redirectMe = URLUtils.buildRedirectUrl(request);
                        final String encodedUrl = response.encodeRedirectURL(redirectMe);
                        response.sendRedirect(encodedUrl);
                        return;
                    }
                }
            }

        }catch (Exception ex){


            // The failure is logged, and any failure above ends on the login page below.
            logger.error(ex);

        }
        //默认跳转到统一登录界面
        try {
            // Reached when there is no identity, no account or no successful user lookup, or after
            // an exception; an IOException while rendering the page is discarded.
            loginManage.showLoginPage(request,response);
        } catch (IOException e) {
            DisCardUtil.discard();
        }
    }
}
