/*
 * Stand-in for the platform's operation-log record with a named operation, a description and a status.
 */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;
    private String opName;
    private String opDesc;
    private String status = "success";

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        this.opName = opName.loadKDString();
    }

    public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        String text = opDesc.loadKDString();
        this.opDesc = args.length == 0 ? text : String.format(text, (Object[]) args);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public String getStatus() {
        return status;
    }
}
