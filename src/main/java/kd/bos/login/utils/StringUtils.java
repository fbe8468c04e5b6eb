/*
 * String helpers of the login module.
 */
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * "1" 或 "true"（不区分大小写）为真
     */
    public static boolean getBooleanValue(String str) {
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
        return kd.bos.util.StringUtils.randomWord(length);
    }
}
