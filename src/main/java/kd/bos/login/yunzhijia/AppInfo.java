/*
 * A Yunzhijia app registered with the platform, as far as signing in needs it: its secret.
 */
package kd.bos.login.yunzhijia;

public class AppInfo {
    private final String secret;

    public AppInfo(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }
}
