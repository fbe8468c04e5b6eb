/*
 * Stand-in for the open-API engine behind the login filters: answers a v3 call with the caller the
 * request context names.
 */
package kd.bos.open.v3.core.engine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;

public class ApiDispatcherServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        RequestContext ctx = RequestContext.get();
        Map<String, Object> body = new HashMap<>(8);
        body.put("error_code", "0");
        body.put("path", req.getRequestURI());
        body.put("tenantId", ctx.getTenantId());
        body.put("accountId", ctx.getAccountId());
        body.put("userId", ctx.getUserId());
        body.put("userName", ctx.getUserName());
        new WebContext(req, resp).writeResponse(new RestApiResponse(HttpStatusCode.OK, body));
    }
}
