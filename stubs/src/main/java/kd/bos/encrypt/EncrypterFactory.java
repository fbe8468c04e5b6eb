/*
 * Stand-in for the platform's encrypter factory: the encrypter of Encrypters.
 */
package kd.bos.encrypt;

public class EncrypterFactory {
    private static final Encrypter ENCRYPTER = new Encrypter() {
        @Override
        public boolean isEncrypted(String value) {
            return Encrypters.isEncrypted(value);
        }

        @Override
        public String decode(String value) {
            return Encrypters.decode(value);
        }
    };

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
