/*
 * Describes an open API by its path (parameter "path"): its id and whether guests may call it.
 */
package kd.bos.login.actions;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;
import kd.bos.login.utils.JSONUtils;

/**
 * Has a single static entry point and keeps no state between calls.
 */
public class ApiInterfaceAction {

    /**
     * The path must match the stored furl column exactly. The JSON written is {"success":false}
     * when no row matches. Otherwise it is success true plus data holding id, url and guest.
     */
    public static void getDetailByPath(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Resolves the account and tenant of the current request context, so the query runs
        // against that tenant's database.
        Account account = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
        Map<String, Object> result = new HashMap<>(4);
        // The connection and statement are closed by try-with-resources before the response is
        // written.
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement("SELECT fid, furl, fguest FROM t_open_api WHERE furl = ?")) {
            pstmt.setString(1, request.getParameter("path"));
            try (ResultSet rs = pstmt.executeQuery()) {
                // rs.next() both moves to the first row and records whether one exists. Only that
                // first matching row is read.
                result.put("success", rs.next());
                if (Boolean.TRUE.equals(result.get("success"))) {
                    Map<String, Object> data = new HashMap<>(4);
                    data.put("id", rs.getLong(1));
                    data.put("url", rs.getString(2));
                    // The guest flag is true only when the stored text is "1". Any other value, or
                    // null, gives false.
                    data.put("guest", "1".equals(rs.getString(3)));
                    result.put("data", data);
                }
            }
        } catch (SQLException e) {
            // Only the SQL error's message is carried into the KDException. Nothing is written to
            // the response in that case.
            throw new KDException(e.getMessage());
        }
        ActionUtil.writeResponseJson(response, JSONUtils.toString(result));
    }
}
