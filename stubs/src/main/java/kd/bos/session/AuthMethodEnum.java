/*
 * Stand-in for the platform's list of ways a session was authenticated.
 */
package kd.bos.session;

public enum AuthMethodEnum {
    PASSWORD("password"),
    AUTH_CODE("authcode"),
    AUTH_CODE_API("authcodeapi"),
    GUEST_AUTH_CODE("guestauthcode"),
    GUEST_KDEDCBA("guestkdedcba");

    private final String code;

    AuthMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
