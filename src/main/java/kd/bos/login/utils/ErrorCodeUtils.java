/*
 * Messages of the login module's system errors.
 */
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;

public class ErrorCodeUtils {

    public static String getDBGetError() {
        return ResManager.loadKDString("获取账套数据库信息失败。", "ErrorCodeUtils_0", "bos-login");
    }
}
