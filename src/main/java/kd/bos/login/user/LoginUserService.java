/*
 * Looks platform users up in the account's t_sec_user table by id, user name, phone, email or number.
 * An enabled, unforbidden user comes back as its columns plus "success" Constants.YES; an unavailable
 * one as "success" Constants.NO alone; no user gives an empty map. User entities (bos_user) are read
 * through the query helpers.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.Constants;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class LoginUserService {
    private static final Log logger = LogFactory.getLog(LoginUserService.class);

    /**
     * Result key checked by LoginUtils and other callers: Constants.YES for an available user,
     * Constants.NO for an unavailable one.
     */
    private static final String SUCCESS = "success";

    /**
     * 按轻应用平台的openid查找用户
     */
    public static Map<String, String> getErpUserInfo(Account account, String openId, String lang) {
        // Each public lookup passes a fixed column name to getErpUserInfoByField, so only these
        // constants ever reach the column part of the SQL text.
        return getErpUserInfoByField(account, "fopenid", openId);
    }

    /**
     * 按轻应用平台的用户ID（uid）查找用户
     */
    public static Map<String, String> getErpUserInfo(Account account, long uid, String lang) {
        // The uid is bound as its decimal text, e.g. 42 is compared as "42" against fuid.
        return getErpUserInfoByField(account, "fuid", String.valueOf(uid));
    }

    public static Map<String, String> getErpUserInfoByUserId(Account account, String userId, String lang) {
        return getErpUserInfoByField(account, "fid", userId);
    }

    public static Map<String, String> getErpUserInfoByUserName(Account account, String userName, String lang) {
        return getErpUserInfoByField(account, "fusername", userName);
    }

    public static Map<String, String> getErpUserInfoByPhone(Account account, String phone, String lang) {
        return getErpUserInfoByField(account, "fphone", phone);
    }

    public static Map<String, String> getErpUserInfoByEmail(Account account, String email, String lang) {
        return getErpUserInfoByField(account, "femail", email);
    }

    public static Map<String, String> getErpUserInfoByNumber(Account account, String number, String lang) {
        return getErpUserInfoByField(account, "fnumber", number);
    }

    /**
     * Reads only the first matching row; if several users share the value, which one comes back
     * depends on the database's row order.
     */
    private static Map<String, String> getErpUserInfoByField(Account account, String field, String value) {
        Map<String, String> userInfo = new HashMap<>(16);
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
            pstmt = conn.prepareStatement("SELECT * FROM t_sec_user WHERE " + field + " = ?");
            pstmt.setString(1, value);
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                // No row: the empty map is returned, which getUserInfo and LoginUtils read as
                // "user not found".
                return userInfo;
            }
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Column labels are lower-cased so keys such as fusername and fenable are found
                // whatever case the database reports; each value is the column's string form.
                userInfo.put(meta.getColumnLabel(i).toLowerCase(), rs.getString(i));
            }
            // Adds the keys username and userid, copied from fusername and fid, for callers that
            // read those names.
            userInfo.put("username", userInfo.get("fusername"));
            userInfo.put("userid", userInfo.get("fid"));
            // Available means fenable is exactly "1" and fisforbidden is not "1"; a null fenable
            // therefore counts as disabled, while a null fisforbidden does not block.
            if (!Constants.YES.equals(userInfo.get("fenable")) || Constants.YES.equals(userInfo.get("fisforbidden"))) {
                // An unavailable user's columns are dropped, so the map holds only success = "0"
                // and is not empty, which stops getUserInfo from trying the next field.
                userInfo.clear();
                userInfo.put(SUCCESS, Constants.NO);
                return userInfo;
            }
            userInfo.put(SUCCESS, Constants.YES);
            return userInfo;
        } catch (SQLException e) {
            logger.error("LoginUserService#getErpUserInfoByField", e);
            throw new KDException(e.getMessage());
        } finally {
            // Runs on every exit, including the early returns, so the result set, statement and
            // connection are released.
            SQLUtils.cleanup(rs, pstmt, conn);
        }
    }

    /**
     * bos_user rows whose property of that type equals the value; only enabled users when asked.
     */
    public static DynamicObject[] getUserList(String value, UserProperType type, boolean onlyEnable) {
        // Maps the auth property type to a bos_user property the same way
        // LoginUtils.getUserInfoByUserResultByType picks its lookup column; every type not listed
        // falls to number.
        String property;
        switch (type) {
            case UserId:
                property = "id";
                break;
            case UserName:
                property = "username";
                break;
            case Mobile:
                property = "phone";
                break;
            case Email:
                property = "email";
                break;
            default:
                property = "number";
                break;
        }
        QFilter filter = new QFilter(property, "=", value);
        // With onlyEnable, a filter enable = "1" is passed alongside the property filter;
        // otherwise only the property filter is used.
        QFilter[] filters = onlyEnable ? new QFilter[]{filter, new QFilter("enable", "=", Constants.YES)} : new QFilter[]{filter};
        return QueryServiceHelper.query("bos_user", "*", filters).toArray(new DynamicObject[0]);
    }

    /**
     * The user's types (comma separated), or null for an unknown user.
     */
    public static String checkUserType(Account account, Long userId) {
        // Reads the user through the entity cache by id and returns its usertype field, or null
        // when no user is found.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        return user == null ? null : user.getString("usertype");
    }

    /**
     * 按登录名（手机号、邮箱或用户名）查找用户
     */
    public static Map<String, String> getUserInfo(Account account, String loginName, String lang) {
        // Tries phone, then email, then user name, stopping at the first non-empty result; a
        // disabled user found by phone still ends the search, with success = "0".
        Map<String, String> userInfo = getErpUserInfoByPhone(account, loginName, lang);
        if (userInfo.isEmpty()) {
            userInfo = getErpUserInfoByEmail(account, loginName, lang);
        }
        return userInfo.isEmpty() ? getErpUserInfoByUserName(account, loginName, lang) : userInfo;
    }

    public static Boolean updateErpUserInfoByEmail(Account account, String email, String uid) {
        return updateUid(account, "femail", email, uid);
    }

    public static Boolean updateErpUserInfoByPhone(Account account, String phone, String uid) {
        return updateUid(account, "fphone", phone, uid);
    }

    private static Boolean updateUid(Account account, String field, String value, String uid) {
        try (Connection conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
             PreparedStatement pstmt = conn.prepareStatement("UPDATE t_sec_user SET fuid = ? WHERE " + field + " = ?")) {
            pstmt.setString(1, uid);
            pstmt.setString(2, value);
            // Every row whose field equals the value gets the uid; returns true when at least one
            // row changed and false when none matched.
            return pstmt.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
