/*
 * The account's open APIs that guests may call: rows of t_open_api (fid, furl, fguest, fenable).
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;

public class OpenApiService {

    /**
     * Collects the furl of every row that is both guest-callable and enabled (both flags stored as
     * '1'); with no such API the list is empty, not null.
     */
    public static List<String> getAllAPIURLList(Account account) {
        List<String> urls = new ArrayList<>();
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement("SELECT furl FROM t_open_api WHERE fguest = '1' AND fenable = '1'");
             ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                urls.add(rs.getString(1));
            }
            return urls;
        } catch (SQLException e) {
            // SQL failures are rethrown as KDException carrying the database message.
            throw new KDException(e.getMessage());
        }
    }

    public static String getURLByID(long id, Account account) {
        // The short form keeps the guest restriction, so a disabled or non-guest API gives null.
        return getURLByID(id, account, true);
    }

    /**
     * The URL of the API; with onlyGuest, only while guests may call it.
     */
    public static String getURLByID(long id, Account account, boolean onlyGuest) {
        // The guest conditions are appended only when onlyGuest is true; without them, any row
        // with the id matches, whether enabled or not.
        String sql = "SELECT furl FROM t_open_api WHERE fid = ?" + (onlyGuest ? " AND fguest = '1' AND fenable = '1'" : "");
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Returns the first matching row's furl, or null when no row matches.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
