/*
 * AES-GCM decryption of configured secrets: Base64 of a 12-byte IV followed by the cipher text and
 * tag; the key is the SHA-256 of the key text.
 */
package kd.bos.login.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESGcmUtils {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public static String decryptGCM(String key, String cipherText) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(cipherText);
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
