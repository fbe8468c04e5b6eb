/*
 * Calls a method of a platform service found by its registered name.
 */
package kd.bos.login.service;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object arg) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBOSService("bos", serviceName, methodName, arg);
    }
}
