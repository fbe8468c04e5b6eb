/*
 * Constants shared by the login flows.
 */
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class Constants {
    /** 登录过程中的业务异常，消息即原因 */
    public static final ErrorCode KD_WEB_EXCEPTION = new ErrorCode("kd.web.exception", "%s");
    public static final String YES = "1";
    public static final String NO = "0";
    /** 登录请求中的用户名参数 */
    public static final String LOGIN_USER_KEY = "username";
}
