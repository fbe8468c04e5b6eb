/*
 * Stand-in for the platform's guest sessions: the guest session of the current account.
 */
package kd.bos.session;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.login.utils.LoginUtils;

public class GuestUtiils {

    public static String getGuestUserSessionId() {
        RequestContext ctx = RequestContext.get();
        Account account = AccountUtils.getCorrectAccount(ctx == null ? null : ctx.getAccountId(), null);
        return LoginUtils.getGuestSessionId(account.getAccountId(), account.getTenantId(), Lang.get(), "");
    }
}
