/*
 * The light app a JS-SDK signature is asked for: its app id, the third party's corp and agent, and the
 * page URL to sign.
 */
package kd.bos.login.model;

public class ThirdAuthApp {
    private String lightAppId;
    private String corpId;
    private String agentId;
    private String accessUrl;

    public String getLightAppId() {
        return lightAppId;
    }

    public void setLightAppId(String lightAppId) {
        this.lightAppId = lightAppId;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }
}
