/*
 * Tells the client kind of a request from its User-Agent.
 */
package kd.bos.login.utils;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.login.LoginClientEnum;

public class AgentUtil {
    /**
     * The leading and trailing .* let matches() act as a case-insensitive substring search, so an
     * iPad or an Android tablet also counts as mobile.
     */
    private static final Pattern MOBILE_AGENT = Pattern.compile("(?i).*(mobile|android|iphone|ipad|ipod|windows phone).*");

    public static boolean isMobile(HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        // A request without a User-Agent header is treated as web.
        return agent != null && MOBILE_AGENT.matcher(agent).matches();
    }

    public static String getLoginClientEnumType(HttpServletRequest request) {
        return isMobile(request) ? LoginClientEnum.MOBILE.name() : LoginClientEnum.WEB.name();
    }
}
