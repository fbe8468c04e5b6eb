/*
 * Failure counters behind login lockouts. A user's wrong passwords are the error count the password
 * strategy keeps in t_sec_user_u. A third-party app's wrong secrets are counted per account and
 * client id; three in a row lock the client for LoginUtils.thirdAppIdLockTime() seconds.
 */
package kd.bos.login.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.exception.KDException;
import kd.bos.login.CacheLoginData;

/**
 * App-secret failures live in the login cache, keyed by account and client. Password failures are
 * read from and reset in the tenant database.
 */
public class StrategeUtils {
    private static final String APP_SECRET_ERROR_TIMES = "app_secret_error_times";
    /**
     * 第三方应用ID或密钥连续错误的锁定次数
     */
    private static final int APP_SECRET_MAX_ERROR_TIMES = 3;

    /**
     * For example, account "100" and client "abc" give the key "100_abc".
     */
    private static String getAppKey(String accountId, String clientId) {
        return accountId + "_" + clientId;
    }

    public static boolean checkAPPIdAndSecretErrorTimesIsLock(String accountId, String clientId) {
        String times = CacheLoginData.getAttribute(APP_SECRET_ERROR_TIMES, getAppKey(accountId, clientId));
        // The client is locked once three failures are recorded; after 1 or 2 it is not. A missing
        // entry counts as zero.
        return times != null && Integer.parseInt(times) >= APP_SECRET_MAX_ERROR_TIMES;
    }

    public static void setCheckAPPIdAndSecretErrorTimesLogic(String accountId, String clientId) {
        String key = getAppKey(accountId, clientId);
        String times = CacheLoginData.getAttribute(APP_SECRET_ERROR_TIMES, key);
        // A missing entry starts at 1, and "2" becomes 3, which locks the client. Every call
        // rewrites the entry with LoginUtils.thirdAppIdLockTime().
        int count = times == null ? 1 : Integer.parseInt(times) + 1;
        CacheLoginData.setAttribute(APP_SECRET_ERROR_TIMES, key, String.valueOf(count), LoginUtils.thirdAppIdLockTime());
    }

    public static void clearCheckAPPIdAndSecretErrorTimesLogic(String accountId, String clientId) {
        // Removing the entry resets the count to zero and unlocks the client at once, for example
        // after a correct secret.
        CacheLoginData.remove(APP_SECRET_ERROR_TIMES, getAppKey(accountId, clientId));
    }

    public static int getPasswordWrongTimes(Account account, String userId, String client) {
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement("SELECT ferrcount FROM t_sec_user_u WHERE fid = ?")) {
            // The user id must parse as a long; otherwise a NumberFormatException is thrown before
            // the query runs.
            pstmt.setLong(1, Long.parseLong(userId));
            try (ResultSet rs = pstmt.executeQuery()) {
                // A user with no row in t_sec_user_u counts as having zero wrong passwords.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            // A database failure becomes a KDException whose message is the internal DB error
            // code, LoginUtils.SPLIT_SIGN and the driver message.
            throw new KDException(ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        }
    }

    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement("UPDATE t_sec_user_u SET ferrcount = 0 WHERE fid = ?")) {
            pstmt.setLong(1, Long.parseLong(userId));
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
        }
    }
}
