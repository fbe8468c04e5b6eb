/*
 * Kinds of tip the login page shows after authentication, by the error code it answers with.
 */
package kd.bos.login.emun;

public enum TipTypeEnum {
    SIGNPRIVACY("306");

    private final String code;

    TipTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
