/*
 * Which users an open-API app may act for: the rows of t_open_appuser (app id, user id).
 */
package kd.bos.login.thirdapps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;

public class AppsService {

    /**
     * True when at least one row links the app id to the user id in the account's tenant database;
     * the user id is bound as text.
     */
    public static boolean checkUserPermByAppId(Account account, long appId, String userId) {
        // try-with-resources closes the connection, statement and result set even when the query
        // throws.
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement("SELECT 1 FROM t_open_appuser WHERE fappid = ? AND fuserid = ?")) {
            pstmt.setLong(1, appId);
            pstmt.setString(2, userId);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            // SQL failures surface as KDException rather than false, so a database error is never
            // read as a missing permission.
            throw new KDException(e.getMessage());
        }
    }
}
