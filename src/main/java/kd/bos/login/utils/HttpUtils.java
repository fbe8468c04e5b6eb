/*
 * Answers a browser with a page that shows a message in an alert box.
 */
package kd.bos.login.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class HttpUtils {

    public static void webAlert(HttpServletResponse response, String message) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head><body><script>alert(\""
                + StringEscapeUtils.escapeJavaScript(message == null ? "" : message) + "\");</script></body></html>");
        response.getWriter().flush();
    }
}
