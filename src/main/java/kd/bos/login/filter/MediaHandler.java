/*
 * Media files (/media/) are only served to a caller with a session; without one the request ends with 401.
 */
package kd.bos.login.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MediaHandler {

    public static boolean executeHandler(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
                                         String globalSessionId) throws IOException {
        if (request.getRequestURI().contains("/media/") && globalSessionId == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return true;
        }
        return false;
    }
}
