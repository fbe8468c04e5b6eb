/*
 * Stand-in for the platform's data-center account, read from the account settings of AccountUtils.
 */
package kd.bos.dc.api.model;

public class Account {
    private String accountId;
    private String tenantId;
    private String dbUrl;
    private String allSourceTypes;
    private String docDomain;
    private String eid;
    private String keyFile;
    private String ssoPlugin;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getAllSourceTypes() {
        return allSourceTypes;
    }

    public void setAllSourceTypes(String allSourceTypes) {
        this.allSourceTypes = allSourceTypes;
    }

    public String getDocDomain() {
        return docDomain;
    }

    public void setDocDomain(String docDomain) {
        this.docDomain = docDomain;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }
}
