/*
 * Constants shared by the login flows.
 */
package kd.bos.login.utils;

public class Constants {
    public static final String YES = "1";
    public static final String NO = "0";
    /** 登录请求中的用户名参数 */
    public static final String LOGIN_USER_KEY = "username";
}
