/*
 * The kind of user identifier an authenticator hands back, which decides how the platform user is looked up.
 */
package kd.bos.login.thirdauth.app;

public enum UserType {
    /** 轻应用平台的openid */
    OPEN_ID,
    /** 轻应用平台的用户ID */
    YZJUID,
    UID,
    MOBILE_PHONE,
    USER_NAME,
    EMAIL,
    /** 平台用户ID */
    USER_ID,
    WORKER_NUMBER
}
