/*
 * String helpers of the login module.
 */
package kd.bos.login.utils;

import java.security.SecureRandom;

public class StringUtils {
    /**
     * A single shared SecureRandom is reused by every call to randomNumber.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        // trim removes all characters up to and including the space, so tabs and line breaks count
        // as blank too.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * "1" 或 "true"（不区分大小写）为真
     */
    public static boolean getBooleanValue(String str) {
        // A null value is false, and so are "yes" and "2"; only "1" and any case of "true" are
        // true.
        return "1".equals(str) || "true".equalsIgnoreCase(str);
    }

    /**
     * 去掉首尾空白，null仍为null
     */
    public static String getTrimedBlank(String str) {
        return str == null ? null : str.trim();
    }

    /**
     * 值的文本，null为空串
     */
    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 生成指定长度的随机字母数字串
     */
    public static String randomWord(int length) {
        // The work is delegated to the platform's kd.bos.util.StringUtils.
        return kd.bos.util.StringUtils.randomWord(length);
    }

    /**
     * 生成指定长度的随机数字串
     */
    public static String randomNumber(int length) {
        StringBuilder number = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each digit is drawn independently from 0 to 9, so the result may start with 0, such
            // as "0427". A length of 0 gives an empty string.
            number.append(RANDOM.nextInt(10));
        }
        return number.toString();
    }

    /**
     * null或文本"null"
     */
    public static boolean isNull(String str) {
        // Surrounding whitespace and case are ignored, so " NULL " also counts as null.
        return str == null || "null".equalsIgnoreCase(str.trim());
    }
}
