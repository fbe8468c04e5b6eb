/*
 * IP control: a user with rows in t_sec_ipcontrol may only sign in from those addresses.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;

/**
 * Allows a sign-in from an address only when the user has no rows in t_sec_ipcontrol, or when one
 * of the user's rows matches that address.
 */
public class IpControlService {

    /**
     * Collects every fip of the user into a set, so duplicate rows collapse; matching is exact
     * string equality, with no range or mask handling.
     */
    public static Map<String, Object> verifyIp(Account account, long userId, String ip) {
        Set<String> allowed = new HashSet<>();
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement("SELECT fip FROM t_sec_ipcontrol WHERE fuserid = ?")) {
            pstmt.setLong(1, userId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    allowed.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            // A database failure surfaces as KDException carrying only the SQL message, so no
            // result map is returned.
            throw new KDException(e.getMessage());
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", allowed.isEmpty() || allowed.contains(ip));
        return result;
    }
}
