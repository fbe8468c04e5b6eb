/*
 * JSON text of the login module's values.
 */
package kd.bos.login.utils;

public class JSONUtils {

    public static String toString(Object value) {
        return kd.bos.util.JSONUtils.toString(value);
    }
}
