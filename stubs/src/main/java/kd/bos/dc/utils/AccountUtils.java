/*
 * Stand-in for the platform's account registry: tenants and accounts from accounts.properties on the
 * class path, or from the file the system property "accounts.config" names.
 */
package kd.bos.dc.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;

public class AccountUtils {
    private static volatile List<Account> accounts;

    private static List<Account> accounts() {
        if (accounts == null) {
            Properties props = new Properties();
            String file = System.getProperty("accounts.config");
            try (InputStream in = file != null ? new FileInputStream(file)
                    : AccountUtils.class.getResourceAsStream("/accounts.properties")) {
                props.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            List<Account> loaded = new ArrayList<>();
            for (String id : props.getProperty("account.ids", "").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                String prefix = "account." + id.trim() + ".";
                Account account = new Account();
                account.setAccountId(id.trim());
                account.setTenantId(props.getProperty(prefix + "tenantId"));
                account.setDbUrl(props.getProperty(prefix + "dbUrl"));
                account.setAllSourceTypes(props.getProperty(prefix + "sourceTypes"));
                account.setDocDomain(props.getProperty(prefix + "docDomain"));
                account.setEid(props.getProperty(prefix + "eid"));
                account.setKeyFile(props.getProperty(prefix + "keyFile"));
                account.setSsoPlugin(props.getProperty(prefix + "ssoPlugin"));
                loaded.add(account);
            }
            accounts = loaded;
        }
        return accounts;
    }

    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> result = new ArrayList<>();
        for (Account account : accounts()) {
            if (tenantId == null || tenantId.equals(account.getTenantId())) {
                result.add(account);
            }
        }
        return result;
    }

    /**
     * The account of that id within the tenant (any tenant when none is given); a blank id gives the
     * tenant's first account.
     */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        for (Account account : getAllAccounts(tenantId)) {
            if (accountId == null || accountId.trim().isEmpty() || accountId.equals(account.getAccountId())) {
                return account;
            }
        }
        throw new KDException(LoginErrorCode.loginWrongAccountException, "account " + accountId + " does not exist.");
    }

    public static Account getAccountById(String accountId) {
        return getCorrectAccount(accountId, null);
    }

    public static Properties getTenantDBInfo(Account account) {
        Properties props = new Properties();
        String url = account.getDbUrl();
        props.setProperty("url", url != null && !url.isEmpty() ? url
                : "jdbc:h2:mem:" + account.getAccountId() + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
        props.setProperty("user", "sa");
        props.setProperty("password", "");
        return props;
    }

    /**
     * The database of the account for a route key (e.g. "sys"): every route key shares the account's database.
     */
    public static Properties getTenantDBInfoByRoutekey(Account account, String routeKey) {
        return getTenantDBInfo(account);
    }
}
