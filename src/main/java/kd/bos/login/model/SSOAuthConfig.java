/*
 * A configured SSO entry: the plug-in bean that handles the logins of one third-party client.
 */
package kd.bos.login.model;

public class SSOAuthConfig {
    private String ssoPlugin;

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }
}
