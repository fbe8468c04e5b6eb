/*
 * Stand-in for the platform's password hashing: lower-case hex SHA-256 of salt and password. A hash
 * made here carries its own random salt as "salt$hash"; one without checks against the user's salt.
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

    public static String getEncryptePasswordWithSalt(String password) {
        String salt = StringUtils.randomWord(16);
        return salt + "$" + hash(salt, password);
    }

    public static boolean checkPasswordWithSalt(String userSalt, String password, String encrypted) {
        if (password == null || encrypted == null) {
            return false;
        }
        int split = encrypted.indexOf('$');
        return split < 0 ? hash(userSalt, password).equals(encrypted)
                : hash(encrypted.substring(0, split), password).equals(encrypted.substring(split + 1));
    }
}
