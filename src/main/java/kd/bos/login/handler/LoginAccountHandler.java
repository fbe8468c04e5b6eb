/*
 * Makes the account a request names readable as "accountId", whichever case the caller spelled it in.
 */
package kd.bos.login.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class LoginAccountHandler {
    private static final String ACCOUNT_ID = "accountId";

    /**
     * The request itself, or a wrapper answering "accountId" with the value of "accountid".
     */
    public HttpServletRequest handle(HttpServletRequest request, HttpServletResponse response) {
        String accountId = request.getParameter(ACCOUNT_ID.toLowerCase());
        if (request.getParameter(ACCOUNT_ID) != null || accountId == null) {
            return request;
        }
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                return ACCOUNT_ID.equals(name) ? accountId : super.getParameter(name);
            }
        };
    }
}
