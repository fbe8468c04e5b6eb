/*
 * Stand-in for the platform's open-API call context: the third-party app a call runs for, bound to the thread.
 */
package kd.bos.context.api;

public class ApiContext {
    private static final ThreadLocal<ApiContext> CURRENT = new ThreadLocal<>();

    private String appNum;
    private Long appId;

    public static ApiContext create() {
        return new ApiContext();
    }

    public static ApiContext get() {
        return CURRENT.get();
    }

    public static void set(ApiContext ctx) {
        CURRENT.set(ctx);
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }
}
