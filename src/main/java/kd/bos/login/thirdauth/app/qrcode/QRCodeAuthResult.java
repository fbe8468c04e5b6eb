/*
 * The outcome of a third-party QR-scan callback: the bound platform user to log in, or where to send the
 * browser instead (to bind the account, or back to the login page with the error).
 */
package kd.bos.login.thirdauth.app.qrcode;

import java.util.Map;

public class QRCodeAuthResult {
    private boolean succeed;
    private Map<String, String> mpUser;
    private String redirectUrl;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public Map<String, String> getMpUser() {
        return mpUser;
    }

    public void setMpUser(Map<String, String> mpUser) {
        this.mpUser = mpUser;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
