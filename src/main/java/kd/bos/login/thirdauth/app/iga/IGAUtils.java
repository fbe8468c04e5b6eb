/*
 * Fetches IGA user identity for an authorization code. It reads tenant properties for the
 * endpoint, account, app id and a signing key, signs the request with HMAC-SHA256 and calls the
 * getUser API. Configuration problems and rejected responses come back as a map holding a message
 * entry, a blank response gives an empty map, and only errors from the signing or HTTP calls
 * propagate.
 */
package kd.bos.login.thirdauth.app.iga;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * IGA 认证：按 HMAC-SHA256 签名请求并获取用户信息
 **/
public class IGAUtils {
    private static Log logger = LogFactory.getLog(IGAUtils.class);

    /**
     * The result holds either erpTicket alone or phone and email; when status is not "true" it
     * holds the server message instead.
     */
    public static Map<String, Object> getAuthUserInfo(String code) throws Exception{
        Map<String, Object> result = new HashMap<>(8);
        String igaConfig = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_config_info", RequestContext.get().getTenantId());
        // The value is comma separated as host, account id, app id, and at least three parts are
        // required, so "h,a" has two and is rejected.
        if (StringUtils.isEmpty(igaConfig) || igaConfig.split(",").length <= 2) {
            logger.info("getAuthUserInfo#mc bos_svc_iga_config_info is incorrect ");
            result.put("message","mc bos_svc_iga_config_info is incorrect");
            return result;
        }
        String[] igaConfigArray = igaConfig.split(",");
        String igaAppStr = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_app_str", RequestContext.get().getTenantId());
        if (StringUtils.isEmpty(igaAppStr)){
            logger.info("getAuthUserInfo#mc bos_svc_iga_app_str is null ");
            result.put("message","mc bos_svc_iga_app_str is null");
            return result;
        }
        // The key may be stored encrypted or plain; the decoded value is the HMAC key.
        if (Encrypters.isEncrypted(igaAppStr)) {
            igaAppStr = Encrypters.decode(igaAppStr);
        }
        String igaUser = SystemPropertyUtils.getProptyByTenant("bos_svc_iga_user_info", RequestContext.get().getTenantId());
        if (StringUtils.isEmpty(igaUser)){
            igaUser="demo_user";
        }
        // 业务参数
        String params = "code="+code;
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // 32位随机字符串
        String signatureNonce = StringUtils.randomWord(32);
        // The signed content combines timestamp, nonce and the "code=..." string, and the same
        // timestamp and nonce are sent in the body alongside the signature.
        String content = ShaSignUtils.getSignatureString(timestamp, signatureNonce, params).toString();
        String signData = ShaSignUtils.HMACSHA256StrByKey(content,igaAppStr);
        String appId = igaConfigArray[2];
        //请求接口
        String url = RevProxyUtil.addSlash(igaConfigArray[0]) + "kapi/v2/secm/authen/getUser";
        Map<String, Object> body = new HashMap<>(8);
        body.put("code", code);
        body.put("accountId", igaConfigArray[1]);
        body.put("appId", appId);
        body.put("parameters", "code");
        body.put("user",igaUser);
        body.put("usertype","UserName");
        body.put("timestamp", timestamp);
        body.put("signatureNonce", signatureNonce);
        body.put("signature", signData);
        logger.debug(JSONUtils.toString(body));
        String resp = HttpClientUtils.get(url, null, body);
        logger.debug(resp);
        if (StringUtils.isBlank(resp)){
            logger.info(resp);
            return result;
        }
        Map<String, Object> data = (Map<String, Object>)JSONUtils.cast(resp, HashMap.class);
        if (!"true".equals(String.valueOf(data.get("status")))){
            logger.info(resp);
            result.put("message",data.get("message"));
            return result;
        }
        // User fields are read from the nested data object when present, otherwise from the top
        // level.
        if (data.get("data")!=null){
            data = (Map<String, Object>)data.get("data");
        }
        // A non-empty erpTicket takes precedence and is returned without phone or email.
        if (ObjectUtils.isNotEmpty(data.get("erpTicket"))){
            result.put("erpTicket",data.get("erpTicket"));
            return result;
        }
        result.put("phone",data.get("mobile"));
        result.put("email",data.get("email"));
        return result;
    }
}
