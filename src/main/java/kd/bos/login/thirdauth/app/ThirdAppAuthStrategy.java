/*
 * Gives a light-app page of a third-party app the signed JS-SDK configuration it needs.
 */
package kd.bos.login.thirdauth.app;

import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;

public interface ThirdAppAuthStrategy {

    List<AuthSignatureResult> getJsSignatureList(Account currentCenter, ThirdAuthApp thirdAuthAppInfo);
}
