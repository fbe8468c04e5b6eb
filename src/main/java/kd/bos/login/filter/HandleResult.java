/*
 * What an authorized open-API call resolved to: the account, the user and how it authenticated.
 */
package kd.bos.login.filter;

import java.util.Map;

import kd.bos.lang.Lang;

public class HandleResult {
    private String accountId;
    private Map<String, String> userInfo;
    private Lang language;
    private String authType;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String, String> userInfo) {
        this.userInfo = userInfo;
    }

    public Lang getLanguage() {
        return language;
    }

    public String getAuthType() {
        return authType;
    }
}
