/*
 * Pages of the login module read from the web app.
 */
package kd.bos.login.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class HtmlUtils {

    public static String getShareExpiredPage(HttpServletRequest request) throws IOException {
        return LoginUtils.getPage(request, "/nocode/shareExpired.html");
    }
}
