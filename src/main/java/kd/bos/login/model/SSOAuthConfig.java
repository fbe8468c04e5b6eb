/*
 * A configured SSO entry (third_sso_auth_config): the plug-in bean that handles the logins of one
 * third-party client, and where and as whom the plug-in signs in there (address, account, app id and
 * secret, the user it signs in with, and which user field names the platform user).
 */
package kd.bos.login.model;

public class SSOAuthConfig {
    private String ssoPlugin;
    private String url;
    private String accountId;
    private String appId;
    private String appSecret;
    private String thirdUser;
    private String userFlag;

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getThirdUser() {
        return thirdUser;
    }

    public void setThirdUser(String thirdUser) {
        this.thirdUser = thirdUser;
    }

    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }
}
