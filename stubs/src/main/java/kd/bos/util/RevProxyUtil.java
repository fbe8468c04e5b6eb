/*
 * Stand-in for the platform's reverse-proxy helper: the tenant a request names and URL joining.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

    /**
     * The "tenantid" header, else the "tenantid" parameter; null when the request names none.
     */
    public static String getTenantId(HttpServletRequest request) {
        String tenantId = request.getHeader("tenantid");
        return tenantId != null ? tenantId : request.getParameter("tenantid");
    }

    public static String addSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Tenant codes and ids are the same in the stand-in registry.
     */
    public static String getTenantCode(HttpServletRequest request) {
        return getTenantId(request);
    }

    /**
     * What joins a parameter to the URL: "?" or "&".
     */
    public static String getHttpParamCollectFlag(String url) {
        return url.contains("?") ? "&" : "?";
    }
}
