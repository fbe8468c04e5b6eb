/*
 * Who opened a Yunzhijia light app, as the gateway answers a ticket: enterprise (eid), open id, team,
 * user id, name and contacts.
 */
package kd.bos.login.yunzhijia;

public class YunzhijiaAppContext {
    private String eid;
    private String openid;
    private String tid;
    private String uid;
    private String username;
    private String mobile;
    private String email;

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
