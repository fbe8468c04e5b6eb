/*
 * Stand-in for the platform's bean container: a name registered in services.properties, else a class name.
 */
package kd.bos.util;

import kd.bos.service.ServiceFactory;

public class BeanUtils {

    public static Object getBean(String name) {
        Object bean = ServiceFactory.getService(name);
        if (bean != null) {
            return bean;
        }
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no bean " + name, e);
        }
    }
}
