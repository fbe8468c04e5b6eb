/*
 * Stand-in for the platform's config-value encrypter interface, as EncrypterFactory hands it out.
 */
package kd.bos.encrypt;

public interface Encrypter {

    boolean isEncrypted(String value);

    String decode(String value);
}
