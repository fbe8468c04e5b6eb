/*
 * String helpers of the login module.
 */
package kd.bos.login.utils;

import java.security.SecureRandom;

public class StringUtils {
    private static final String WORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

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
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append(WORD_CHARS.charAt(RANDOM.nextInt(WORD_CHARS.length())));
        }
        return word.toString();
    }
}
