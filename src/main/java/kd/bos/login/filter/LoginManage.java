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
}
