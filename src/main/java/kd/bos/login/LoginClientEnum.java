/*
 * The kinds of client a login session is opened for; the description is what the session records.
 */
package kd.bos.login;

public enum LoginClientEnum {
    WEB("web"),
    MOBILE("mobile"),
    API("api"),
    CLOUD_DEVELOPER("clouddeveloper");

    private final String desc;

    LoginClientEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
