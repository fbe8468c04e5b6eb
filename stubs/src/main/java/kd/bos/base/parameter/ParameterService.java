/*
 * Stand-in for the platform's system parameters: the new-portal switch is the system property
 * bos_svc_new_portal.
 */
package kd.bos.base.parameter;

public class ParameterService {

    public static boolean enableNewPortal() {
        return Boolean.parseBoolean(System.getProperty("bos_svc_new_portal"));
    }
}
