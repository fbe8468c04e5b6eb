/*
 * Checks of what users type as their login name.
 */
package kd.bos.login.utils;

import java.util.regex.Pattern;

public class ValidationUtils {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * This accepts eleven digits starting with 1, optionally preceded by a 1–4 digit code with an
     * optional "+" and a "-". For example, "+86-13800000000" matches but "86 13800000000" does
     * not.
     */
    private static final Pattern PHONE = Pattern.compile("^(\\+?\\d{1,4}-)?1\\d{10}$");

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    public static boolean isPhone(String value) {
        return value != null && PHONE.matcher(value).matches();
    }
}
