/*
 * What a secure link is built for: the URL, the parameter it must carry, how often and how long
 * (seconds) it may be used. A link is good once, for 120 seconds, unless set otherwise.
 */
package kd.bos.login.service.dto;

public class BuildSecureUrlParam {
    private String url;
    private String paramName;
    private String paramValue;
    private Integer allowUseTimes = 1;
    private Long expireTime = 120L;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public Integer getAllowUseTimes() {
        return allowUseTimes;
    }

    public void setAllowUseTimes(Integer allowUseTimes) {
        this.allowUseTimes = allowUseTimes;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }
}
