/*
 * An extra check of a light-app login, named by class in the system property login_verfiers and made
 * with its no-argument constructor. It sees the user's fields keyed by VerifyEnum, the request's
 * parameters and the account, and may refuse the login.
 */
package kd.bos.login.verfiy;

import java.util.Map;

import kd.bos.dc.api.model.Account;

public abstract class BaseVerifier {

    public abstract VerifyResult verify(Map<Object, String> systemParameters, Map<String, String[]> requestParameters,
                                        Account account);
}
