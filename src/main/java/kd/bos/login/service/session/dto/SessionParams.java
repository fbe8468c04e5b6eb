/*
 * What a new login session is opened with: the user, client, language, address and lifetime.
 */
package kd.bos.login.service.session.dto;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;

/**
 * A mutable bean filled by setters before createNewSession and never validated: unset references
 * stay null, copyToClient stays false and timeOut stays 0.
 */
public class SessionParams {
    /**
     * appType, lightAppId and thirdAppTypeID are each written to the session as an attribute only
     * when non-null; SSOAuth sets appType to sso_auth.
     */
    private String appType;
    /**
     * Given to SessionUtils as the session's client, and carried again in CreateSessionEvent as
     * its level-1 client.
     */
    private LoginClientEnum clientEnum;
    /**
     * The session is copied to the client through SessionManager.copySession only when this is
     * true and a response is present.
     */
    private boolean copyToClient;
    private String ip;
    private Lang lang;
    private String lightAppId;
    /**
     * The platform user's attributes; SSOAuth fills it with the map looked up for the provider's
     * user, whose fid entry retryAuth later compares with the session's userId.
     */
    private Map<String, String> mpUser;
    private String thirdAppTypeID;
    /**
     * Handed unchanged to SessionUtils; SSOAuth sets it from SessionDAO.getSessionTimeout for the
     * account's tenant.
     */
    private int timeOut;

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public LoginClientEnum getClientEnum() {
        return clientEnum;
    }

    public void setClientEnum(LoginClientEnum clientEnum) {
        this.clientEnum = clientEnum;
    }

    public boolean isCopyToClient() {
        return copyToClient;
    }

    public void setCopyToClient(boolean copyToClient) {
        this.copyToClient = copyToClient;
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getLightAppId() {
        return lightAppId;
    }

    public void setLightAppId(String lightAppId) {
        this.lightAppId = lightAppId;
    }

    public Map<String, String> getMpUser() {
        return mpUser;
    }

    public void setMpUser(Map<String, String> mpUser) {
        this.mpUser = mpUser;
    }

    public String getThirdAppTypeID() {
        return thirdAppTypeID;
    }

    public void setThirdAppTypeID(String thirdAppTypeID) {
        this.thirdAppTypeID = thirdAppTypeID;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
}
