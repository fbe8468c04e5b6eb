/*
 * Stand-in for the platform's cloud-community user: the community's id, name and contacts of a developer.
 */
package kd.bos.cloudcommunity.api;

public class CommunityUser {
    private final long uid;
    private final String nickName;
    private final String mobile;
    private final String email;

    public CommunityUser(long uid, String nickName, String mobile, String email) {
        this.uid = uid;
        this.nickName = nickName;
        this.mobile = mobile;
        this.email = email;
    }

    public long getUid() {
        return uid;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }
}
