/*
 * Activation of a platform user in the cloud user center: an activation code is issued for the
 * phone or mail and checked when the user types it.
 */
package kd.bos.login.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.StringUtils;

public class UserService {
    private static final String ACTIVE_CODE = "cloudActiveCode";
    private static final int ACTIVE_CODE_TIMEOUT = 300;

    public static Map<String, Object> getActiveCode(Account account, String phone) {
        String code = StringUtils.randomNumber(MessageUtils.getSMSCodelength());
        CacheLoginData.setAttribute(ACTIVE_CODE, account.getAccountId() + phone, code, ACTIVE_CODE_TIMEOUT);
        Map<String, Object> result = new HashMap<>(4);
        result.put("errcode", "0");
        result.put("code", code);
        return result;
    }

    /**
     * errcode 0 with the user's uid when the code is the one issued for that user, else errcode 1.
     */
    public static Map<String, Object> verifyCloudCode(Account account, String userName, String code) {
        String issued = CacheLoginData.getAttribute(ACTIVE_CODE, account.getAccountId() + userName);
        Map<String, Object> result = new HashMap<>(4);
        if (issued == null || !issued.equals(code)) {
            result.put("errcode", "1");
            result.put("DESCRIPTION_CN", ResManager.loadKDString("激活码错误或已失效。", "UserService_0", "bos-login"));
            result.put("description", "The activation code is wrong or has expired.");
            return result;
        }
        CacheLoginData.remove(ACTIVE_CODE, account.getAccountId() + userName);
        Map<String, Object> data = new HashMap<>(2);
        data.put("uid", Math.abs((account.getAccountId() + userName).hashCode()));
        result.put("errcode", "0");
        result.put("data", data);
        return result;
    }
}
