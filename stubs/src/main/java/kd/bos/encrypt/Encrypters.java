/*
 * Stand-in for the platform's config-value encryption: AES with the key of the system property
 * "encrypt.key"; encrypted values carry the prefix "{aes}".
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encrypters {
    private static final String PREFIX = "{aes}";

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String encode(String value) {
        return PREFIX + Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
        return new String(crypt(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            String key = System.getProperty("encrypt.key", "");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
