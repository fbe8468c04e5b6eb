/*
 * The user name and password a user signs in with.
 */
package kd.bos.login.thirdauth;

public class UserAccount {
    private final String userName;
    private final String password;

    public UserAccount(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
