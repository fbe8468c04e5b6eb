/*
 * A mail to send: the receiver, the template (10010 account-change code, 10011 login code, else the
 * reset link) and the link or code it carries.
 */
package kd.bos.login.service.dto;

public class EmailInfo {
    private String receiverEmail;
    private String templateCode;
    private String url;

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
