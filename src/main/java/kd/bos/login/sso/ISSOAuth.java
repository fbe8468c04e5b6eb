/*
 * The platform SSO step of LoginFilter: for a request without a session (auth) or with one (retryAuth),
 * says whether to keep, set or reset the session.
 */
package kd.bos.login.sso;

public interface ISSOAuth {

    SSOAuthResult auth();

    SSOAuthResult retryAuth(String sessionId);
}
