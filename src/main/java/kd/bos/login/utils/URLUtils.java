/*
 * URLs of login redirects.
 */
package kd.bos.login.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.util.RevProxyUtil;

public class URLUtils {

    /**
     * The pattern matches ierpanchor only as a whole parameter name, at the start of the query or
     * after "&". Group 2 holds its value up to the next "&".
     */
    private static final Pattern ANCHOR = Pattern.compile("(^|&)ierpanchor=([^&]*)");

    /**
     * 当前请求的完整地址（含查询串），用于登录后跳回；参数ierpanchor作为页面锚点
     */
    public static String buildRedirectUrl(HttpServletRequest request) {
        String contextPath = RevProxyUtil.getURLContextPath(request);
        // The path is taken relative to the servlet context. Its leading slash is dropped before
        // it is appended to the reverse-proxy context path.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        String url = contextPath + (path.startsWith("/") ? path.substring(1) : path);
        String query = request.getQueryString();
        String anchor = "";
        Matcher matcher = query == null ? null : ANCHOR.matcher(query);
        if (matcher != null && matcher.find()) {
            anchor = "#" + matcher.group(2);
            // Only the first ierpanchor is removed. For example, "a=1&ierpanchor=x&b=2" becomes
            // "a=1&b=2" with anchor "#x". For "ierpanchor=x&b=2", the leftover "&b=2" loses its
            // leading "&".
            query = (query.substring(0, matcher.start()) + query.substring(matcher.end())).replaceFirst("^&", "");
        }
        // If removing the anchor leaves the query empty, no "?" is added, so "?ierpanchor=x"
        // yields url + "#x".
        return (StringUtils.isEmpty(query) ? url : url + "?" + query) + anchor;
    }

    /**
     * 只接受本站的相对地址作为登录后的跳转，其余（含协议或主机、换行）返回null
     */
    public static String checkRedirectUrl(HttpServletRequest request, String redirect) {
        // Anything with a scheme, a protocol-relative "//", a leading backslash or a line break is
        // refused.
        if (StringUtils.isBlank(redirect) || redirect.contains("://") || redirect.startsWith("//") || redirect.startsWith("\\")
                || redirect.contains("\r") || redirect.contains("\n")) {
            return null;
        }
        // Only one leading slash is stripped, so "/home?x=1" is returned as "home?x=1".
        return redirect.startsWith("/") ? redirect.substring(1) : redirect;
    }
}
