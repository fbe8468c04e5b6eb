/*
 * JS-SDK configuration signature: SHA-1 of the ticket, nonce, timestamp and page URL, keys in
 * alphabetical order.
 */
package kd.bos.login.thirdauth.app.dingding;

import kd.bos.login.utils.SHAUtils;

public class DDConfigSign {

    public static String shaSign(String jsticket, String nonceStr, long timeStamp, String url) {
        return SHAUtils.sha("jsapi_ticket=" + jsticket + "&noncestr=" + nonceStr + "&timestamp=" + timeStamp + "&url=" + url);
    }
}
