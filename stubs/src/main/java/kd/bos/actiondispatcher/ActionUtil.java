/*
 * Stand-in for the platform's action response helper.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class ActionUtil {

    public static void writeResponseJson(ServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json);
        response.getWriter().flush();
    }

    public static void writeResponseResult(HttpServletResponse response, String result) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(result);
        response.getWriter().flush();
    }
}
