/*
 * Decides where a request is routed: a session for it, or a redirect to another form.
 */
package kd.bos.login.route;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RouteService {
    /**
     * Whether the request was answered with a redirect.
     */
    boolean isJumpRoute(HttpServletRequest request, HttpServletResponse response, String sessionId) throws IOException;

    /**
     * The session the request runs in.
     */
    String route(HttpServletRequest request, HttpServletResponse response) throws IOException;

    String route(HttpServletRequest request, HttpServletResponse response, String sessionId) throws IOException;
}
