/*
 * The login actions of the module; SMSLoginAction writes its log under this name.
 */
package kd.bos.login.actions;

public class LoginAction {
}
