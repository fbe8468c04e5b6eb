/*
 * Stand-in for the platform's encrypted session links: a link carries a session id encrypted with
 * Encrypters in the parameter kdedcba (file links), kdmessage (SMS links) or kdtoken (token links).
 */
package kd.bos.session;

import javax.servlet.http.HttpServletRequest;

import kd.bos.encrypt.Encrypters;

public class EncreptSessionUtils {
    private static final String INVALID = "-1";

    /**
     * The session of the link; "-1" for a link whose session cannot be read or has ended; null without a link.
     */
    private static String decrypt(HttpServletRequest request, String param) {
        String value = request.getParameter(param);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            String sessionId = Encrypters.decode(value);
            return SessionDAOFactory.getSessionDAO(sessionId).exists() ? sessionId : INVALID;
        } catch (RuntimeException e) {
            return INVALID;
        }
    }

    public static String decryptSessionId(HttpServletRequest request) {
        return decrypt(request, "kdedcba");
    }

    public static String decryptMessageLoginSessionId(HttpServletRequest request) {
        return decrypt(request, "kdmessage");
    }

    /**
     * The session of a token link, or null when there is none to use.
     */
    public static String decryptTokenSessionId(HttpServletRequest request) {
        String sessionId = decrypt(request, "kdtoken");
        return INVALID.equals(sessionId) ? null : sessionId;
    }
}
