/*
 * Stand-in for the platform's service lookup by interface, over the registry of ServiceFactory.
 */
package kd.bos.service;

public class ServiceSvcFactory {

    public static Object getService(Class<?> type) {
        return ServiceFactory.getService(type);
    }
}
