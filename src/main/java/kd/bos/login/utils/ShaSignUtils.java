/*
 * HMAC-SHA256 signing of open-API requests: the signed text joins timestamp, nonce and parameters with
 * "&", and the signature is lower-case hex.
 */
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ShaSignUtils {
    private static final String HMAC_SHA256 = "HmacSHA256";

    public static StringBuilder getSignatureString(String timestamp, String nonce, String params) {
        return new StringBuilder(timestamp).append('&').append(nonce).append('&').append(params);
    }

    public static String HMACSHA256StrByKey(String content, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
