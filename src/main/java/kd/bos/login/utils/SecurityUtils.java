/*
 * Guards against header injection, script injection and forged sessions in what the login module
 * answers.
 */
package kd.bos.login.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;

/**
 * Each method is static and keeps no state, so the helpers can be called from any thread without
 * setup.
 */
public class SecurityUtils {

    /**
     * 替换回车换行，防止邮件头等注入
     */
    public static String replaceCrlf(String value) {
        // The CR and LF characters are removed, not replaced, so "a\r\nb" becomes "ab", and null
        // passes through unchanged.
        return value == null ? null : value.replace("\r", "").replace("\n", "");
    }

    /**
     * Five characters are escaped in one pass, so "<a href='x'>" becomes "&lt;a
     * href=&#39;x&#39;&gt;". Encoding an already encoded value escapes its ampersands again:
     * "&lt;" becomes "&amp;lt;".
     */
    public static String htmlEncode(String value) {
        if (value == null) {
            return null;
        }
        // The output is at least as long as the input, so the input length is a lower bound for
        // the builder's size.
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

    /**
     * 拒绝会话校验未通过的请求：403，并提示重新登录
     */
    public static void checkCsrf(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        // The JSON body carries success false, error_code 403 and the given message as error_desc.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("error_code", 403);
        result.put("error_desc", message);
        // The status is set before the body is written, because it would have no effect once the
        // response is committed.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        ActionUtil.writeResponseJson(response, JSONUtils.toString(result));
    }
}
