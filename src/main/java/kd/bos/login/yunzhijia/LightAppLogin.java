/*
 * Signs in a user who opens the platform as a light app, from the ticket the light-app platform gave.
 */
package kd.bos.login.yunzhijia;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LightAppLogin {

    void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String reqTenantNo, String appId, String ticket);
}
