/*
 * How a tip on the login page is shown.
 */
package kd.bos.login.emun;

public enum TipLevel {
    SUCCESS("success"),
    WARN("warn");

    private final String level;

    TipLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }
}
