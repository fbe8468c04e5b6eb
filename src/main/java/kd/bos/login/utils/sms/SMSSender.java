/*
 * Contract for sending SMS messages; implementations must supply the two-argument method, while
 * the signature and language overloads return false unless overridden.
 */
package kd.bos.login.utils.sms;

import kd.bos.lang.Lang;
import kd.sdk.annotation.SdkPublic;

/**
 * 短信发送sdk
 **/
@SdkPublic
public interface SMSSender {
    @Deprecated
    boolean sendMessage(String mobile, String message);

    default boolean sendMessage(String phone, String message, String signature) {
        return false;
    }

    default boolean sendMessage(final String phone, final String code, final String signature, final Lang lang) {
        return false;
    }
}
