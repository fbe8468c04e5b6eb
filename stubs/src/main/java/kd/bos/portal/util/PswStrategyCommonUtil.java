/*
 * Stand-in for the portal's extra password rules, read from a strategy's JSON parameter
 * (fpswparam): "forbiddenchars" lists characters a password may not hold, and "dailychangelimit"
 * caps password changes a day, a change being counted when the user's password took effect today.
 */
package kd.bos.portal.util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.orm.EntityTables;

public class PswStrategyCommonUtil {

    private static JSONObject params(String pswParam) {
        return pswParam != null && pswParam.trim().startsWith("{") ? JSON.parseObject(pswParam) : new JSONObject();
    }

    public static String checkPwdChars(String password, String pswParam) {
        String forbidden = params(pswParam).getString("forbiddenchars");
        if (forbidden != null) {
            for (char c : password.toCharArray()) {
                if (forbidden.indexOf(c) >= 0) {
                    return "密码不能包含字符" + c;
                }
            }
        }
        return null;
    }

    public static String checkDailyChangepswLimit(String userId, String pswParam) {
        Integer limit = params(pswParam).getInteger("dailychangelimit");
        if (limit == null || userId == null || !userId.matches("\\d+")) {
            return null;
        }
        try (Connection conn = EntityTables.connect();
             PreparedStatement pstmt = conn.prepareStatement("SELECT fpsweffectivedate FROM t_sec_user_u WHERE fid = ?")) {
            pstmt.setLong(1, Long.parseLong(userId));
            try (ResultSet rs = pstmt.executeQuery()) {
                Date date = rs.next() ? rs.getDate(1) : null;
                int changesToday = date != null && date.toLocalDate().equals(LocalDate.now()) ? 1 : 0;
                return changesToday >= limit ? "每天最多修改" + limit + "次密码" : null;
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
