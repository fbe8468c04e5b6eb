/*
 * The default SMS sender: posts each message as JSON {phone, content, signature} to "<gateway>/send",
 * the gateway being the system property login.sms.gateway.url.
 */
package kd.bos.login.utils.sms.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.sms.SMSSender;
import kd.bos.login.utils.sms.SmsConfigInfo;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

public class KDSMSSender implements SMSSender {
    private static final Log logger = LogFactory.getLog(KDSMSSender.class);
    private static final String GATEWAY = "login.sms.gateway.url";

    @Override
    public boolean sendMessage(String mobile, String message) {
        // The null signature is still put into the JSON body.
        return sendMessage(mobile, message, null);
    }

    @Override
    public boolean sendMessage(String phone, String message, String signature) {
        // Read on every send, so setting or clearing the property takes effect at once; the SMS
        // test switches the gateway off this way.
        String gateway = System.getProperty(GATEWAY);
        // Without a gateway or with a blank phone, nothing is posted and the send reports false.
        if (StringUtils.isBlank(gateway) || StringUtils.isBlank(phone)) {
            return false;
        }
        Map<String, Object> body = new HashMap<>(4);
        body.put("phone", phone);
        body.put("content", message);
        body.put("signature", signature);
        try {
            String answer = HttpClientUtils.postAppJson(gateway + "/send", null, body);
            // Succeeds only when the answer's success value prints as "true": {"success":true} and
            // {"success":"true"} both pass. A missing key prints "null", so that answer fails.
            return "true".equals(String.valueOf(((Map<?, ?>) JSONUtils.cast(answer, HashMap.class)).get("success")));
        } catch (IOException e) {
            logger.error("KDSMSSender#sendMessage", e);
            return false;
        }
    }

    @Override
    public boolean sendMessage(String phone, String code, String signature, Lang lang) {
        // lang is not used; the text is built by MessageUtils.getSMSContent from the code alone.
        return sendMessage(phone, MessageUtils.getSMSContent(code), signature);
    }

    /**
     * Whether the gateway answers at all.
     */
    public static boolean checkNetWork(SmsConfigInfo config) throws IOException {
        // config is not read; only the gateway property decides.
        String gateway = System.getProperty(GATEWAY);
        if (StringUtils.isBlank(gateway)) {
            return false;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(gateway + "/send").openConnection();
            conn.setConnectTimeout(5000);
            // Any HTTP status, even an error status, counts as reachable. Only an IOException,
            // such as a refused connection or a connect taking over 5 seconds, gives false.
            conn.getResponseCode();
            conn.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
