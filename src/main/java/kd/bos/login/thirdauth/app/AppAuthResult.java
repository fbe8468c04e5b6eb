/*
 * What a third-party authenticator found: whether it succeeded, the user identifier and its kind, and
 * the app the user came from; a failure carries its message.
 */
package kd.bos.login.thirdauth.app;

/**
 * A mutable result filled in by an authenticator; it starts as not succeeded and not web, with
 * every text field null.
 */
public class AppAuthResult {
    private boolean succeed;
    private String errorMessage;
    /**
     * userFlag is read according to userType; for example, it holds a phone number when userType
     * is MOBILE_PHONE.
     */
    private String userFlag;
    private UserType userType;
    private String appType;
    private String lightAppId;
    private String thirdAppTypeID;
    private boolean web;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getLightAppId() {
        return lightAppId;
    }

    public String getThirdAppTypeID() {
        return thirdAppTypeID;
    }

    /**
     * 手机号非空时以手机号、否则邮箱非空时以邮箱作为用户标识；两者都为空时返回false
     */
    public boolean setMobileOrEmail(String mobile, String email) {
        if (mobile != null && !mobile.isEmpty()) {
            setUserFlag(mobile);
            setUserType(UserType.MOBILE_PHONE);
        } else if (email != null && !email.isEmpty()) {
            setUserFlag(email);
            setUserType(UserType.EMAIL);
        } else {
            // On false, userFlag and userType are left exactly as they were.
            return false;
        }
        return true;
    }

    /**
     * 是否网页端登录（非移动端）
     */
    public void setWeb(boolean web) {
        this.web = web;
    }
}
