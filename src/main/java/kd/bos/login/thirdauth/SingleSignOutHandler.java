/*
 * Recognises a CAS single sign-out request: a POST whose logoutRequest parameter holds the logout
 * message, whose SessionIndex is the service ticket the session was opened with.
 */
package kd.bos.login.thirdauth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.login.utils.StringUtils;

public class SingleSignOutHandler {
    /**
     * The handler keeps no state, so one shared instance serves every request.
     */
    private static final SingleSignOutHandler INSTANCE = new SingleSignOutHandler();
    private static final String LOGOUT_PARAMETER = "logoutRequest";
    /**
     * Matches SessionIndex with or without a namespace prefix and trims the whitespace around it;
     * for example, <samlp:SessionIndex> ST-1 </samlp:SessionIndex> yields ST-1, and the first
     * match wins.
     */
    private static final Pattern SESSION_INDEX = Pattern.compile("<(?:\\w+:)?SessionIndex>\\s*([^<]+?)\\s*</(?:\\w+:)?SessionIndex>");

    public static SingleSignOutHandler getSingleSignOutHandler() {
        return INSTANCE;
    }

    public boolean isLogoutRequest(HttpServletRequest request) {
        // Multipart POSTs are ruled out before the parameter is read, so an upload's body is never
        // parsed for this check.
        return "POST".equalsIgnoreCase(request.getMethod()) && !isMultipart(request)
                && StringUtils.isNotBlank(safeGetParameter(request, LOGOUT_PARAMETER));
    }

    /**
     * 登出消息中的票据，没有时为null
     */
    public String getLogoutTicket(HttpServletRequest request) {
        String message = safeGetParameter(request, LOGOUT_PARAMETER);
        // A missing parameter is matched as empty text, which gives null instead of throwing.
        Matcher matcher = SESSION_INDEX.matcher(message == null ? "" : message);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * 读取参数；multipart请求不读取请求体，只取查询串中的值
     */
    public String safeGetParameter(HttpServletRequest request, String name) {
        if (isMultipart(request)) {
            String query = request.getQueryString();
            // Values come back raw, without URL decoding, and the first pair with the exact name=
            // prefix wins; for example, the query a=1&logoutRequest=x gives x.
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
            return null;
        }
        return request.getParameter(name);
    }

    private static boolean isMultipart(HttpServletRequest request) {
        String contentType = request.getContentType();
        // The prefix test ignores case, so multipart/form-data and Multipart/mixed both count.
        return contentType != null && contentType.toLowerCase().startsWith("multipart");
    }
}
