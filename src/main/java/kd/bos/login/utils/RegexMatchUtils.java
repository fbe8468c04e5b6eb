/*
 * Pattern checks on passwords.
 */
package kd.bos.login.utils;

import java.util.regex.Pattern;

public class RegexMatchUtils {

    /**
     * Whether the pattern occurs anywhere in the text.
     */
    public static boolean regexMatch(String regex, String text) {
        return text != null && Pattern.compile(regex).matcher(text).find();
    }
}
