/*
 * The third-party app a session was opened from, by the "apptype" it carries.
 */
package kd.bos.login.service.dto;

public enum AppType {
    YZJAPI("yzjapi"),
    DINGDING("dd"),
    WXQYH("wxqyh"),
    WXQYHXCX("wxqyhxcx"),
    WXGZH("wxgzh"),
    WELINK("welink"),
    FEISHU("feishu");

    private final String typeName;

    AppType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * The type of that name in any case; null for none or an unknown one.
     */
    public static AppType fromTypeName(String typeName) {
        for (AppType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return null;
    }
}
