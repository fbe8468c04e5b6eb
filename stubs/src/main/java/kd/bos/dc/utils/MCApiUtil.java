/*
 * Stand-in for the platform's management-centre settings: system property mc.auth.login.enable.
 */
package kd.bos.dc.utils;

public class MCApiUtil {

    public static boolean enableMcAuthLogin() {
        return Boolean.parseBoolean(System.getProperty("mc.auth.login.enable"));
    }
}
