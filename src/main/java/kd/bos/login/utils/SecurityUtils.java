/*
 * Guards against header injection and script injection in what the login module writes out.
 */
package kd.bos.login.utils;

public class SecurityUtils {

    /**
     * 替换回车换行，防止邮件头等注入
     */
    public static String replaceCrlf(String value) {
        return value == null ? null : value.replace("\r", "").replace("\n", "");
    }

    public static String htmlEncode(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '<':
                    encoded.append("&lt;");
                    break;
                case '>':
                    encoded.append("&gt;");
                    break;
                case '&':
                    encoded.append("&amp;");
                    break;
                case '"':
                    encoded.append("&quot;");
                    break;
                case '\'':
                    encoded.append("&#39;");
                    break;
                default:
                    encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
