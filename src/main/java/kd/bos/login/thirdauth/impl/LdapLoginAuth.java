/*
 * Authenticates a user by binding to the account's LDAP directory (tenant settings ldap.url and,
 * optionally, ldap.domain appended to the user name as user@domain).
 */
package kd.bos.login.thirdauth.impl;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;

public class LdapLoginAuth {
    private static final Log logger = LogFactory.getLog(LdapLoginAuth.class);

    /**
     * The user name and type are set first, so failed results still name the user.
     */
    public UserAuthResult userAuthrize(UserAccount user, Account account) {
        UserAuthResult result = new UserAuthResult();
        result.setUserType(UserProperType.UserName);
        result.setUser(user.getUserName());
        String url = SystemPropertyUtils.getProptyByTenant("ldap.url", account.getTenantId());
        String domain = SystemPropertyUtils.getProptyByTenant("ldap.domain", account.getTenantId());
        // A blank URL or an empty password fails without contacting the directory. An LDAP simple
        // bind with an empty password is an unauthenticated bind, which a server may accept
        // without checking any credentials.
        if (StringUtils.isBlank(url) || StringUtils.isEmpty(user.getPassword())) {
            result.setErrDesc(ResManager.loadKDString("AD域账号认证失败，请联系管理员。", "PswStrategyService_31", "bos-login"));
            return result;
        }
        Hashtable<String, String> env = new Hashtable<>(8);
        // Uses the JNDI LDAP provider that ships with the JDK.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, StringUtils.isBlank(domain) ? user.getUserName() : user.getUserName() + "@" + domain);
        env.put(Context.SECURITY_CREDENTIALS, user.getPassword());
        try {
            // Success means the bind was accepted. The context is closed at once and nothing is
            // read from the directory.
            new InitialDirContext(env).close();
            result.setSucess(true);
        } catch (NamingException e) {
            // Wrong credentials, an unreachable server and other naming errors all give the same
            // message; the cause is only logged.
            logger.info("LdapLoginAuth#userAuthrize", e);
            result.setErrDesc(ResManager.loadKDString("AD域账号认证失败，请联系管理员。", "PswStrategyService_31", "bos-login"));
        }
        return result;
    }
}
