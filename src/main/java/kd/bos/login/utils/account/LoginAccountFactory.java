/*
 * Finds the account of a login: from the request's accountId and tenant, an explicit account id, an
 * enterprise id, a session or the current request context.
 */
package kd.bos.login.utils.account;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.RevProxyUtil;

public class LoginAccountFactory {
    /**
     * Name of the request parameter and of the session attribute that hold the account id; the
     * HTTP-request path also tries its lower-case spelling, "accountid".
     */
    private static final String ACCOUNT_ID = "accountId";

    /**
     * Reads accountId from the request, else accountid. The tenant is the given one or, only when
     * it is absent, what RevProxyUtil.getTenantId reads from the request. Both go to
     * AccountUtils.getCorrectAccount, which picks the account.
     */
    public static LoginAccount createInstanceByHttpRequest(HttpServletRequest request, Optional<String> tenantId) {
        String accountId = request.getParameter(ACCOUNT_ID);
        if (accountId == null) {
            accountId = request.getParameter(ACCOUNT_ID.toLowerCase());
        }
        return new LoginAccount(AccountUtils.getCorrectAccount(accountId,
                tenantId.orElseGet(() -> RevProxyUtil.getTenantId(request))));
    }

    public static LoginAccount createInstanceByCustom(String accountId) {
        // Passes null as the tenant, unlike the overload below, which takes the tenant from the
        // request.
        return new LoginAccount(AccountUtils.getCorrectAccount(accountId, null));
    }

    public static LoginAccount createInstanceByCustom(String accountId, HttpServletRequest request) {
        return new LoginAccount(AccountUtils.getCorrectAccount(accountId, RevProxyUtil.getTenantId(request)));
    }

    /**
     * The account whose enterprise id is that one; null inside when none is.
     */
    public static LoginAccount createInstanceByEid(String eid) {
        // Walks every account from getAllAccounts(null) and returns the first whose eid matches. A
        // null eid matches none, so the loop ends in LoginAccount(null).
        for (Account account : AccountUtils.getAllAccounts(null)) {
            if (eid != null && eid.equals(account.getEid())) {
                return new LoginAccount(account);
            }
        }
        return new LoginAccount(null);
    }

    public static LoginAccount createInstanceBySession(String sessionId, Optional<String> tenantId) {
        // The account id is the session's stored accountId attribute; the tenant comes only from
        // the argument and is null when that is empty.
        String accountId = SessionDAOFactory.getSessionDAO(sessionId).getAttribute(ACCOUNT_ID);
        return new LoginAccount(AccountUtils.getCorrectAccount(accountId, tenantId.orElse(null)));
    }

    public static LoginAccount createInstanceByRequestContext(Optional<String> tenantId) {
        // A RequestContext must be bound to the thread, since ctx is used unchecked. A given
        // tenant wins over the context's: Optional.of("t2") with a context tenant "t1" resolves
        // under "t2".
        RequestContext ctx = RequestContext.get();
        return new LoginAccount(AccountUtils.getCorrectAccount(ctx.getAccountId(), tenantId.orElse(ctx.getTenantId())));
    }
}
