/*
 * An operation-log record of a login, logout, lock or password event.
 */
package kd.bos.login.utils.log;

import kd.bos.log.api.AppLogInfo;

/**
 * The test calls getOpName on records typed as AppLogInfo, so this getOpName overrides that
 * method. A record of this type therefore reports its own opName field however it is read.
 */
public class LogInAppInfo extends AppLogInfo {
    private String extendClientName;
    /**
     * A plain int, so it is 0 until setLogType is called.
     */
    private int logType;
    private String opName;
    private String opDescription;

    public String getExtendClientName() {
        return extendClientName;
    }

    public void setExtendClientName(String extendClientName) {
        this.extendClientName = extendClientName;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }
}
