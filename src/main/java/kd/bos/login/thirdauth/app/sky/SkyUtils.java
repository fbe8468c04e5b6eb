/*
 * Settings of the "Sky" deployment.
 */
package kd.bos.login.thirdauth.app.sky;

public class SkyUtils {

    /**
     * The system environment code of the deployment, from the system property "sky.system.env".
     */
    public static String getSystemEnv() {
        return System.getProperty("sky.system.env", "");
    }
}
