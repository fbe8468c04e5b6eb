/*
 * Messages of database failures in the login flows.
 */
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;

public class ErrorCodeUtils {
    private static final String BOS_LOGIN = "bos-login";

    public static String getDBGetError() {
        return ResManager.loadKDString("获取数据中心数据库连接信息失败。", "ErrorCodeUtils_0", BOS_LOGIN);
    }

    /**
     * Differs from getDBGetError: that text covers failing to obtain the data center's connection
     * information, this one covers a failure while accessing the database.
     */
    public static String getDBIntralError() {
        return ResManager.loadKDString("数据库访问异常", "ErrorCodeUtils_1", BOS_LOGIN);
    }

    /**
     * Returns no message: it gives callers the same "##" separator as LoginUtils.SPLIT_SIGN, so
     * splitting stays in step with it.
     */
    public static String getSlipSignerror() {
        return LoginUtils.SPLIT_SIGN;
    }
}
