/*
 * The signed JS-SDK configuration handed to a light-app page: signature, nonce and timestamp, with the
 * corp (eid), app and agent it is for.
 */
package kd.bos.login.model;

/**
 * Carries the signed JS-SDK settings for one light-app page as a mutable bean: each setter stores
 * its value as given and each getter returns it unchanged, with no checks, defaults or derived
 * values. Any field left unset reads back as null, except the timestamp, which reads as 0.
 */
public class AuthSignatureResult {
    private String signature;
    private String nonce;
    /**
     * A primitive long, so an unset timestamp cannot be told apart from a real value of 0.
     */
    private long timestamp;
    private String eid;
    private String appId;
    private String agentId;
    private String configType;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }
}
