/*
 * What the handler chain did for one request, written at debug level by LoginHandlerResult.toLog.
 */
package kd.bos.login.handler;

/**
 * Has setters only. Its values are read back solely through toString.
 */
public class LoginHandlerLog {
    private String accessToken;
    private String cookie;
    private String path;
    private String lastSession;
    private String handlerName4lastSession;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLastSession(String lastSession) {
        this.lastSession = lastSession;
    }

    public void setHandlerName4lastSession(String handlerName4lastSession) {
        this.handlerName4lastSession = handlerName4lastSession;
    }

    @Override
    public String toString() {
        // For example, path "/x" with token "abcdefgh" prints "path=/x, accessToken=abcdef***".
        // Fields never set print as null.
        return "path=" + path + ", accessToken=" + mask(accessToken) + ", cookie=" + mask(cookie) + ", lastSession="
                + mask(lastSession) + ", by=" + handlerName4lastSession;
    }

    /**
     * 会话号只记前几位
     */
    private static String mask(String value) {
        // Values of six characters or fewer are returned unchanged, e.g. "abc" stays "abc". Longer
        // values keep their first six characters plus "***", and null stays null.
        return value == null || value.length() <= 6 ? value : value.substring(0, 6) + "***";
    }
}
