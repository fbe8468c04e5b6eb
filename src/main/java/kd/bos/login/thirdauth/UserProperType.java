/*
 * Which user property a third-party identity names the platform user by.
 */
package kd.bos.login.thirdauth;

public enum UserProperType {
    UserId, UserName, Mobile, Email, WorkerNumber;

    /**
     * The type of that name, in any case; null when none matches.
     */
    public static UserProperType getUserProperTypeByString(String type) {
        for (UserProperType value : values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
