/*
 * Authenticates a user against the platform's own accounts: the bos_user row of that user name and
 * its salted password.
 */
package kd.bos.login.thirdauth.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

public class SelfCreateAuth {

    /**
     * The user name and type go into the result first, so a failed result still names the user.
     */
    public UserAuthResult userAuthrize(UserAccount user, Account account) {
        UserAuthResult result = new UserAuthResult();
        result.setUserType(UserProperType.UserName);
        result.setUser(user.getUserName());
        // Loads the single bos_user row with that user name, possibly from cache, reading only id,
        // password and enable.
        DynamicObject userData = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,password,enable",
                new QFilter[]{new QFilter("username", "=", user.getUserName())});
        // The conditions short-circuit: the salted password check runs only for a user who exists
        // and whose enable equals Constants.YES. The salt comes from the user's id via
        // LoginUtils.getCorrectUserIDSalt.
        if (userData == null || !Constants.YES.equals(userData.getString("enable"))
                || !PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(userData.getString("id")),
                user.getPassword(), userData.getString("password"))) {
            // A missing user, a disabled user and a wrong password all get this same message.
            result.setErrDesc(ResManager.loadKDString("用户名或密码错误。", "PswStrategyService_6", "bos-login"));
            return result;
        }
        result.setSucess(true);
        return result;
    }
}
