/*
 * What the SSO step decided for a request's session: nothing, a new session to use, or a reset.
 */
package kd.bos.login.sso;

public class SSOAuthResult {
    public enum SSOSessionType {
        DONOTHING, SET, RESET
    }

    /**
     * Shared instances with a null session id; only SET results are built per call.
     */
    private static final SSOAuthResult DONOTHING = new SSOAuthResult(SSOSessionType.DONOTHING, null);
    private static final SSOAuthResult RESET = new SSOAuthResult(SSOSessionType.RESET, null);

    private final SSOSessionType type;
    private final String sessionId;

    private SSOAuthResult(SSOSessionType type, String sessionId) {
        this.type = type;
        this.sessionId = sessionId;
    }

    public static SSOAuthResult donothing() {
        return DONOTHING;
    }

    public static SSOAuthResult reset() {
        return RESET;
    }

    /**
     * 使用新会话；没有会话号时不处理
     */
    public static SSOAuthResult set(String sessionId) {
        // set(null) returns the shared DONOTHING, so any SET result always has a non-null session
        // id; a failed SSO callback therefore becomes DONOTHING.
        return sessionId == null ? DONOTHING : new SSOAuthResult(SSOSessionType.SET, sessionId);
    }

    public SSOSessionType getType() {
        return type;
    }

    public String getSessionId() {
        return sessionId;
    }
}
