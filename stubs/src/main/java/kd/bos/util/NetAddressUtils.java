/*
 * Stand-in for the platform's network address helper.
 */
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class NetAddressUtils {

    /**
     * The first address of X-Forwarded-For when a proxy set it, else the peer address.
     */
    public static String getRemoteHost(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
