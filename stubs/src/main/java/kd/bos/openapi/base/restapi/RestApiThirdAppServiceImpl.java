/*
 * Stand-in for the open-API registry of v3 third-party apps, over the account's t_open_thirdapp table.
 */
package kd.bos.openapi.base.restapi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.spi.ThirdAppV3Info;

public class RestApiThirdAppServiceImpl {

    /**
     * The enabled app of that client id; a wrong secret or a missing user raises a KDException.
     */
    public static ThirdAppV3Info getV3ThirdApp(String accountId, String clientId, String secret, Long userId) {
        String[] app = getEnabledApp(AccountUtils.getCorrectAccount(accountId, null), clientId);
        if (app == null) {
            return null;
        }
        if (!app[1].equals(secret)) {
            throw new KDException(new ErrorCode("V3_THIRD_APP_SECRET_ERROR", "client_secret is not correct."));
        }
        if (userId == null || userId <= 0) {
            throw new KDException(new ErrorCode("V3_THIRD_APP_USER_ERROR", "user does not exist."));
        }
        return new ThirdAppV3Info(Long.parseLong(app[0]));
    }

    /**
     * The id and the secret of the enabled app of that client id; null when there is none.
     */
    public static String[] getEnabledApp(Account account, String clientId) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, AccountUtils.getTenantDBInfo(account));
            pstmt = conn.prepareStatement("SELECT fid, fsecret FROM t_open_thirdapp WHERE fnumber = ? AND fenable = '1'");
            pstmt.setString(1, clientId);
            rs = pstmt.executeQuery();
            return rs.next() ? new String[]{rs.getString("fid"), rs.getString("fsecret")} : null;
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("V3_THIRD_APP_ERROR", e.getMessage()));
        } finally {
            SQLUtils.cleanup(rs, pstmt, conn);
        }
    }
}
