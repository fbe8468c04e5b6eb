/*
 * Error codes of the platform SSO step. LoginFilter lets a request carrying one of them go on as if the
 * SSO step had done nothing; other errors are not the SSO step's to swallow.
 */
package kd.bos.login.sso;

import kd.bos.exception.ErrorCode;

public class SSOErrorCode {
    private static final String PREFIX = "bos.login.sso.";

    /** 单点登录插件不可用 */
    public static final ErrorCode pluginError = new ErrorCode(PREFIX + "pluginError", "%s");
    /** 单点登录返回的用户在平台不可用 */
    public static final ErrorCode userNotFound = new ErrorCode(PREFIX + "userNotFound", "%s");

    public static boolean match(ErrorCode errorCode) {
        return errorCode != null && errorCode.getCode() != null && errorCode.getCode().startsWith(PREFIX);
    }
}
