/*
 * Stand-in for the platform's password hashing: lower-case hex SHA-256 of salt and password.
 */
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncryptUtil {

    private static String hash(String salt, String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hash of a password not yet bound to a user.
     */
    public static String getEncryptePasswordWithSalt(String password) {
        return hash("", password);
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String encrypted) {
        return password != null && hash(salt, password).equals(encrypted);
    }
}
