/*
 * A session as the online-user monitor receives it.
 */
package kd.bos.login.mq.onlineUser;

import java.util.Date;

/**
 * Holds one session as the online-user monitor receives it, as a flat mutable bean with one getter
 * and setter per field. Nothing is checked, converted or derived: every setter overwrites its
 * field with the argument as passed, and every getter returns it as stored. Ids and flags such as
 * userid, userType and language stay Strings here, so a consumer that needs numbers or enums must
 * parse them itself. A SessionHistoryDTO carries an instance of this class next to its own login
 * and logout data.
 */
public class MqSessionInfo {
    private String accCompanyId;
    private String api3rdAppId;
    private String api3rdAppNum;
    private String bizPartnerId;
    private String client;
    /**
     * Three of the time fields are java.util.Date objects, which are mutable; the setters keep the
     * caller's reference and the getters hand it back, so changing the Date outside this object
     * changes what this object reports.
     */
    private Date createTime;
    /**
     * A boxed Long, so it stays null until set. Unlike the three Date fields, it holds a bare
     * number, and this class gives it no unit or meaning.
     */
    private Long datetime;
    private Date expiredTime;
    private String kdcsrfToken;
    /**
     * A plain String, not a Lang value; whoever reads it must map it to a language.
     */
    private String language;
    private String loginIp;
    private String loginOrg;
    private Date loginTime;
    private String modifierId;
    private Date modifyTime;
    private String orgId;
    private String sessionId;
    private String userOpenid;
    private String userType;
    /**
     * Kept as a String even though ids elsewhere in the login code are often Long, so comparing it
     * with a numeric id needs a conversion first.
     */
    private String userid;
    private String username;
    private String yzjAppId;
    private String yzjAppTicket;

    public String getAccCompanyId() {
        return accCompanyId;
    }

    public void setAccCompanyId(String accCompanyId) {
        this.accCompanyId = accCompanyId;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public void setApi3rdAppId(String api3rdAppId) {
        this.api3rdAppId = api3rdAppId;
    }

    public String getApi3rdAppNum() {
        return api3rdAppNum;
    }

    public void setApi3rdAppNum(String api3rdAppNum) {
        this.api3rdAppNum = api3rdAppNum;
    }

    public String getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(String bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Stores the given reference itself; passing null clears the field.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getDatetime() {
        return datetime;
    }

    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }

    public Date getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Date expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getKdcsrfToken() {
        return kdcsrfToken;
    }

    public void setKdcsrfToken(String kdcsrfToken) {
        this.kdcsrfToken = kdcsrfToken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLoginIp() {
        return loginIp;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }

    public String getLoginOrg() {
        return loginOrg;
    }

    public void setLoginOrg(String loginOrg) {
        this.loginOrg = loginOrg;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserOpenid() {
        return userOpenid;
    }

    public void setUserOpenid(String userOpenid) {
        this.userOpenid = userOpenid;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getYzjAppId() {
        return yzjAppId;
    }

    public void setYzjAppId(String yzjAppId) {
        this.yzjAppId = yzjAppId;
    }

    public String getYzjAppTicket() {
        return yzjAppTicket;
    }

    public void setYzjAppTicket(String yzjAppTicket) {
        this.yzjAppTicket = yzjAppTicket;
    }
}
