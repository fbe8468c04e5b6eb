/*
 * A login or logout event for the online-user monitor.
 */
package kd.bos.login.mq.onlineUser;

import java.util.Date;

/**
 * Describes one login or logout event for the online-user monitor, with the full session attached
 * as a MqSessionInfo. The bean has no logic: fields are set and read independently. The two
 * booleans both start false and nothing ties them together, so a reader must not assume exactly
 * one is true. The sessionId here is a separate field from sessionInfo's own sessionId; nothing
 * keeps the two equal, and sessionInfo may be null.
 */
public class SessionHistoryDTO {
    private String sessionId;
    private String type;
    private boolean login;
    private boolean logout;
    private Date loginTime;
    private Date logoutTime;
    private MqSessionInfo sessionInfo;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public Date getLogoutTime() {
        return logoutTime;
    }

    public void setLogoutTime(Date logoutTime) {
        this.logoutTime = logoutTime;
    }

    public MqSessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(MqSessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
}
