/*
 * One failed third-party app sign-in as the third-app log keeps it.
 */
package kd.bos.login.utils.log;

/**
 * Filled in two steps. ThirdAppLogUtils.wrapThirdAppLogInfo sets message, apptype and url, then
 * addLog sets thirdType, agentid and resourceId. addLog sets no corpid or errorcode, so those are
 * written as null unless a caller sets them through their public setters.
 */
public class ThirdAppLogInfo {
    /**
     * A primitive long, so an unset value is written to the log as 0.
     */
    private long thirdType;
    private String corpid;
    private String agentid;
    private String errorcode;
    private String resourceId;
    private String message;
    private String apptype;
    private String url;

    public long getThirdType() {
        return thirdType;
    }

    /**
     * 第三方类型：2钉钉，3企业微信，4WeLink，6飞书
     */
    public void setThirdType(long thirdType) {
        this.thirdType = thirdType;
    }

    public String getCorpid() {
        return corpid;
    }

    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }

    public String getAgentid() {
        return agentid;
    }

    public void setAgentid(String agentid) {
        this.agentid = agentid;
    }

    public String getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Package-private, like setApptype and setUrl: only code in kd.bos.login.utils.log, such as
     * wrapThirdAppLogInfo, can set these three.
     */
    void setMessage(String message) {
        this.message = message;
    }

    public String getApptype() {
        return apptype;
    }

    void setApptype(String apptype) {
        this.apptype = apptype;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }
}
