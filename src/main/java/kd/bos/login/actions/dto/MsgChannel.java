/*
 * A mail channel's sender account: who mail comes from and how it signs in to the SMTP server.
 */
package kd.bos.login.actions.dto;

/**
 * A plain holder with no behaviour of its own. Only auth is set by the constructor; the other four
 * fields stay null until their setters run.
 */
public class MsgChannel {
    /**
     * Set by the constructor and by setAuth. Nothing in this class acts on its value.
     */
    private boolean auth;
    private String fromAccount;
    private String fromUsername;
    /**
     * The username and password are kept exactly as given, and getPassword returns the stored text
     * unchanged.
     */
    private String username;
    private String password;

    public MsgChannel(boolean auth) {
        this.auth = auth;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
