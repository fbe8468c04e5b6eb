/*
 * Who opened a light app of a private Yunzhijia deployment: the mobile number (or user name) it knows him by.
 */
package kd.bos.login.yzjprivate.lightapp;

public class AppContext {
    private final String mobile;

    public AppContext(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile() {
        return mobile;
    }
}
