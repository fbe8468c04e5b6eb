/*
 * A WeCom corp and its secret.
 */
package kd.bos.login.thirdauth.app.tencent;

/**
 * An immutable pair. WxqyhUtils.getCorpSecret builds it with the secret already decoded when the
 * config stores it encrypted.
 */
public class CorpObj {
    private final String corpId;
    private final String corpSecret;

    public CorpObj(String corpId, String corpSecret) {
        this.corpId = corpId;
        this.corpSecret = corpSecret;
    }

    public String getCorpId() {
        return corpId;
    }

    public String getCorpSecret() {
        return corpSecret;
    }
}
