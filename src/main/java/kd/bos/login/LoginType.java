/*
 * How the platform is signed in to: through Yunzhijia, stand-alone, or as a mobile light app.
 */
package kd.bos.login;

public enum LoginType {
    YUNZHIJIA, STANDALONE, MOBILE
}
