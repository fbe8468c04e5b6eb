/*
 * Calls a method of a platform service found by its registered name.
 */
package kd.bos.login.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    /**
     * Invokes the one-argument method of that name whose parameter takes the argument.
     */
    public static Object invokeBOSService(String serviceName, String methodName, Object arg) {
        Object service = ServiceFactory.getService(serviceName);
        if (service == null) {
            throw new KDException("service " + serviceName + " is not registered.");
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == 1
                    && (arg == null || method.getParameterTypes()[0].isInstance(arg))) {
                try {
                    return method.invoke(service, arg);
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage());
                } catch (InvocationTargetException e) {
                    throw new KDException(e.getTargetException().getMessage());
                }
            }
        }
        throw new KDException("service " + serviceName + " has no method " + methodName + ".");
    }
}
