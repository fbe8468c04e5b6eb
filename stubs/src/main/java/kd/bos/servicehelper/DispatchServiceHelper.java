/*
 * Stand-in for the platform's remote service calls: the service registered under that name in
 * services.properties, called in process.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    /**
     * Invokes the method of that name whose parameters take the arguments.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        // appId is ignored here; the platform uses it to route the call to the app that hosts the
        // service.
        Object service = ServiceFactory.getService(serviceName);
        if (service == null) {
            throw new KDException("service " + serviceName + " is not registered.");
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(service, args);
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage());
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getTargetException();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause.getMessage());
                }
            }
        }
        throw new KDException("service " + serviceName + " has no method " + methodName + ".");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
