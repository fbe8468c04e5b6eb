/*
 * A verifier's verdict: passed, or refused with the message shown to the user.
 */
package kd.bos.login.verfiy;

public class VerifyResult {
    private final boolean succeed;
    private final String errorMessage;

    public VerifyResult(boolean succeed, String errorMessage) {
        this.succeed = succeed;
        this.errorMessage = errorMessage;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
