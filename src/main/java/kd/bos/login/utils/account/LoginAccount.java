/*
 * The data-center account a login request or session belongs to.
 */
package kd.bos.login.utils.account;

import kd.bos.dc.api.model.Account;

public class LoginAccount {
    private final Account account;

    LoginAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
