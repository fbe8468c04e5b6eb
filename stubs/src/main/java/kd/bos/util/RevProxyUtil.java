/*
 * Stand-in for the platform's reverse-proxy helper: the tenant a request names and URL joining.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.utils.AccountUtils;

public class RevProxyUtil {

    /**
     * The "tenantid" header, else the "tenantid" parameter, else the tenant this deployment serves
     * (the first of the account registry).
     */
    public static String getTenantId(HttpServletRequest request) {
        String tenantId = request.getHeader("tenantid");
        if (tenantId == null) {
            tenantId = request.getParameter("tenantid");
        }
        return tenantId != null ? tenantId : AccountUtils.getAllAccounts(null).get(0).getTenantId();
    }

    /**
     * The tenant code a request names: its tenant id.
     */
    public static String getTenantCode(HttpServletRequest request) {
        return getTenantId(request);
    }

    /**
     * The address of the web app as the client reached it, ending with "/", e.g. http://host:8080/ierp/.
     */
    public static String getURLContextPath(HttpServletRequest request) {
        String port = request.getServerPort() == 80 || request.getServerPort() == 443 ? "" : ":" + request.getServerPort();
        return addSlash(request.getScheme() + "://" + request.getServerName() + port + request.getContextPath());
    }

    public static String addSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * What joins a parameter to the URL: "?" or "&".
     */
    public static String getHttpParamCollectFlag(String url) {
        return url.contains("?") ? "&" : "?";
    }
}
