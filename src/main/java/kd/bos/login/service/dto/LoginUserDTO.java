/*
 * A user's new password, password history or user-center id, as other modules hand them in.
 */
package kd.bos.login.service.dto;

/**
 * A plain holder with no checks: every field starts as null, and each setter stores whatever it is
 * given, so callers must handle nulls themselves.
 */
public class LoginUserDTO {
    /**
     * Boxed Long, so a missing user id reads as null rather than 0.
     */
    private Long userId;
    private String password;
    /**
     * The password history travels as one string that nothing here splits or validates.
     */
    private String passwordHis;
    private String uid;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHis() {
        return passwordHis;
    }

    public void setPasswordHis(String passwordHis) {
        this.passwordHis = passwordHis;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
