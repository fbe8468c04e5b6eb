/*
 * A login event to be written to the operation log: who, which module and operation (resource keys),
 * from which client and address.
 */
package kd.bos.login.utils.log;

import kd.bos.lang.Lang;
import kd.bos.login.LoginClientEnum;

/**
 * The user, org, module and operation are fixed at construction. The rest are filled through
 * setters afterwards and stay null until then. lang and the two resource-location fields have
 * setters but no getters in this class.
 */
public class LoginLogInfo {
    private final String userid;
    private final String orgid;
    private final String modulName;
    private final String operationName;
    private String appType;
    /**
     * Null until setClientEnum runs; no default client is assumed.
     */
    private LoginClientEnum clientEnum;
    private String ip;
    private Lang lang;
    /**
     * Set independently of modulName and operationName; nothing in this class keeps the two pairs
     * consistent.
     */
    private String resourceLocationModule;
    private String resourceLocationOperation;

    /**
     * No checks: any of the four may be null and is stored as given.
     */
    public LoginLogInfo(String userid, String orgid, String modulName, String operationName) {
        this.userid = userid;
        this.orgid = orgid;
        this.modulName = modulName;
        this.operationName = operationName;
    }

    public String getUserid() {
        return userid;
    }

    public String getOrgid() {
        return orgid;
    }

    public String getModulName() {
        return modulName;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public LoginClientEnum getClientEnum() {
        return clientEnum;
    }

    public void setClientEnum(LoginClientEnum clientEnum) {
        this.clientEnum = clientEnum;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public void setResourceLocationModule(String resourceLocationModule) {
        this.resourceLocationModule = resourceLocationModule;
    }

    public void setResourceLocationOperation(String resourceLocationOperation) {
        this.resourceLocationOperation = resourceLocationOperation;
    }
}
