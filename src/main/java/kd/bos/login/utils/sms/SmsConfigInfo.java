/*
 * The credentials the default SMS sender presents to the SMS gateway.
 */
package kd.bos.login.utils.sms;

public class SmsConfigInfo {
    private String seedAppId;
    private String seedAppStr;

    public void setSeedAppId(String seedAppId) {
        this.seedAppId = seedAppId;
    }

    public void setSeedAppStr(String seedAppStr) {
        this.seedAppStr = seedAppStr;
    }
}
