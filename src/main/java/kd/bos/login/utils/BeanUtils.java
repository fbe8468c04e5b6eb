/*
 * Plug-in beans of the login module.
 */
package kd.bos.login.utils;

public class BeanUtils {

    public static Object getBean(String name) {
        return kd.bos.util.BeanUtils.getBean(name);
    }
}
