/*
 * What an app log of a sent verification code records: account, recipient, channel, outcome,
 * client and address.
 */
package kd.bos.login.utils.log;

import kd.bos.dc.api.model.Account;

/**
 * The six values passed to the constructor are final. admin can be set later. opKey, opName,
 * opResId and opProjId have getters but no setter in this class, so here they read null.
 */
public class AppLogParams {
    private final Account account;
    private final String user;
    private final String type;
    /**
     * Whether the code was sent, as isResult reports it.
     */
    private final boolean result;
    private final String clientType;
    private final String ip;
    /**
     * Not a constructor argument: it stays false until setAdmin(true) is called.
     */
    private boolean admin;
    private String opKey;
    private String opName;
    private String opResId;
    private String opProjId;

    public AppLogParams(Account account, String user, String type, boolean result, String clientType, String ip) {
        this.account = account;
        this.user = user;
        this.type = type;
        this.result = result;
        this.clientType = clientType;
        this.ip = ip;
    }

    public Account getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }

    public String getType() {
        return type;
    }

    public boolean isResult() {
        return result;
    }

    public String getClientType() {
        return clientType;
    }

    public String getIp() {
        return ip;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpResId() {
        return opResId;
    }

    public String getOpProjId() {
        return opProjId;
    }
}
