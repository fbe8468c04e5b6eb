/*
 * Stand-in for the platform's string helpers.
 */
package kd.bos.util;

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

    public static boolean isNumericString(String str) {
        return str != null && str.matches("-?\\d+");
    }

    public static String randomWord(int length) {
        StringBuilder word = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            word.append(WORD_CHARS.charAt(RANDOM.nextInt(WORD_CHARS.length())));
        }
        return word.toString();
    }
}
