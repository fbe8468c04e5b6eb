/*
 * Pages the login filter answers with itself.
 */
package kd.bos.login.filter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LoginManage {
    private static Log logger = LogFactory.getLog(LoginManage.class);
    private static final String BOS_LOGIN = "bos-login";

    /**
     * 第三方应用免登失败时的提示页，用户点击后到登录页（登录后回到原地址）
     */
    public void showThirdAppLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl) {
        String title = ResManager.loadKDString("未能自动登录", "LoginManage_0", BOS_LOGIN);
        String text = ResManager.loadKDString("未找到与当前第三方应用用户对应的可用账号，请使用平台账号登录。", "LoginManage_1", BOS_LOGIN);
        String button = ResManager.loadKDString("去登录", "LoginManage_2", BOS_LOGIN);
        String href = StringEscapeUtils.escapeHtml(redirectUrl);
        response.setContentType("text/html;charset=UTF-8");
        try {
            response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" "
                    + "content=\"width=device-width,initial-scale=1\"><title>" + title + "</title></head><body><h3>" + title
                    + "</h3><p>" + text + "</p><p><a id=\"login\" href=\"" + href + "\">" + button + "</a></p></body></html>");
        } catch (IOException e) {
            logger.error("showThirdAppLoginPage", e);
        }
    }

    /** 租户参数：云之家轻应用由应用集成处理，登录过滤器不再处理 */
    private static final String YZJ_APPS_ENABLE = "yzj_apps_enable";
    /** 租户参数：云之家为私有部署 */
    private static final String YZJ_PRIVATE_CLOUD = "yzj_private_cloud";
    private static final String PUBLIC_CLOUD_LOGIN = "kd.bos.login.yunzhijia.lightapp.impl.YunzhijiaLightAppLoginImpl";
    private static final String PRIVATE_CLOUD_LOGIN = "kd.bos.login.yzjprivate.lightapp.impl.YzjpcdLightAppLoginImpl";

    public static boolean enableYzjApps(String tenantId) {
        return "true".equalsIgnoreCase(kd.bos.login.utils.SystemPropertyUtils.getProptyByTenant(YZJ_APPS_ENABLE, tenantId));
    }

    /**
     * 云之家轻应用凭票据登录：公有云或私有部署的实现
     */
    public void loginByLightAppId(HttpServletRequest request, HttpServletResponse response, String appId, String ticket) {
        String tenantNo = kd.bos.util.RevProxyUtil.getTenantCode(request);
        boolean privateCloud = "true".equalsIgnoreCase(
                kd.bos.login.utils.SystemPropertyUtils.getProptyByTenant(YZJ_PRIVATE_CLOUD, tenantNo));
        kd.bos.login.yunzhijia.LightAppLogin login = (kd.bos.login.yunzhijia.LightAppLogin) kd.bos.util.BeanUtils
                .getBean(privateCloud ? PRIVATE_CLOUD_LOGIN : PUBLIC_CLOUD_LOGIN);
        login.lightAppLogin(request, response, tenantNo, appId, ticket);
    }

    /**
     * 云之家公共号页面（/asimov/）：凭公共号带来的票据登录
     */
    public void doYunzhijiaPubacc(HttpServletRequest request, HttpServletResponse response) {
        loginByLightAppId(request, response, request.getParameter("appid"), request.getParameter("ticket"));
    }
}
