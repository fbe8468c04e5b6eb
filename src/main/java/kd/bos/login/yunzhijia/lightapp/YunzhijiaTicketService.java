/*
 * Trades a one-time ticket from a light-app launch for the identity of the user who opened it, by
 * calling a remote gateway with JSON posts. Host, app id and secret come from JVM system
 * properties, or from per-tenant properties when the caller is not on the public cloud, and a
 * registered app id can swap in its own id and secret. getContextByTicket first asks for an access
 * token, then posts the ticket with that token in the query string. getYunzhijiaINfo is the shared
 * transport for both calls: it rejects empty replies and non-zero errorCode values, then hands
 * back the data member. getCosmicUser follows the same two-step order against a separate token
 * endpoint and other tenant properties, while getQRCodeURL only builds a scan-login link and makes
 * no call.
 */
package kd.bos.login.yunzhijia.lightapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.yunzhijia.AppInfo;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.YzjAppSingleton;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

/**
 * 云之家免登录服务类
 */
public class YunzhijiaTicketService {

    /**
     * Resource project name passed to ResManager.loadKDString when localising error texts.
     */
    private static final String BOS_LOGIN = "bos-login";

    /**
     * Used only by getSysAccessToken, to record the raw reply when the gateway returns an error
     * code.
     */
    private static Log logger = LogFactory.getLog(YunzhijiaTicketService.class);

    /**
     * An empty app id means no registered app can override the configured credentials, and
     * public-cloud configuration applies.
     */
    public static YunzhijiaAppContext getContextByTicket(String ticket){
        return getContextByTicket(ticket,"");
    }

    /**
     * An empty app id keeps the configured credentials; the flag picks global or per-tenant
     * configuration.
     */
    public static YunzhijiaAppContext getContextByTicket(String ticket, boolean isYzjPublicCloud){
        return getContextByTicket(ticket,"",isYzjPublicCloud);
    }

    /**
     * Assumes a public-cloud deployment, so host, id and secret come from JVM system properties
     * unless the app id is registered.
     */
    public static YunzhijiaAppContext getContextByTicket(String ticket,String appId){
        return getContextByTicket(ticket, appId, true);
    }

    /**
     * 根据Ticket和AppId获取当前上下文
     * @param ticket 申请免登授权信息
     * @param appId 云之家授权
     * @return
     */
    public static YunzhijiaAppContext getContextByTicket(String ticket, String appId,boolean isYzjPublicCloud){
        YunzhijiaAppContext yunzhijiaAppContext = null;
        // 云之家主机地址
        String sYunzhijiaHost = StringUtils.getTrimedBlank(System.getProperty("YunZhiJiaAppHost"));
        // 授权应用的AppID
        String sAppID = StringUtils.getTrimedBlank(System.getProperty("YZJAppID"));
        // 授权应用的AppSecret
        String sAppSecret = StringUtils.getTrimedBlank(System.getProperty("YZJAppSecret"));
        // Off the public cloud, all three values are replaced by properties scoped to the tenant
        // of the current RequestContext.
        if (!isYzjPublicCloud){
            sYunzhijiaHost = StringUtils.getTrimedBlank(SystemPropertyUtils.getProptyByTenant("YunZhiJiaAppHost",RequestContext.get().getTenantId()));
            sAppID = StringUtils.getTrimedBlank(SystemPropertyUtils.getProptyByTenant("YZJAppID",RequestContext.get().getTenantId()));
            sAppSecret = StringUtils.getTrimedBlank(SystemPropertyUtils.getProptyByTenant("YZJAppSecret",RequestContext.get().getTenantId()));
        }

        // A non-empty app id overrides only the id and secret, and only when the registry knows
        // it; an unknown id keeps the configured pair, and the host is never overridden.
        if(!StringUtils.isEmpty(appId)){
            AppInfo app = YzjAppSingleton.getInstance().getAppInfo(appId);
            if(app!=null){
                sAppID = appId;
                sAppSecret = app.getSecret();
            }
        }

        // Any failure, including the KDException thrown below for a missing token, is rewrapped as
        // a loginBizException carrying the original message, so callers see one error type.
        try {
            // 获取AccessToken
            String token = getAccessToken(sYunzhijiaHost, sAppID, sAppSecret);
            // getAccessToken yields an empty string when the reply has no data, and that case is
            // rejected here.
            if (StringUtils.isNull(token) || StringUtils.isBlank(token)) {
                throw new KDException(ResManager.loadKDString("验证失败，无法获取用户AcessToken。", "YunzhijiaTicketService_0", "bos-login", new Object[0]));
            }
            yunzhijiaAppContext = getYunzhijiaAppContextByTicket(sYunzhijiaHost, token,sAppID, ticket);
        } catch (Exception e) {
            throw new KDException(LoginErrorCode.loginBizException, new Object[]{e.getMessage()});
        }
        return yunzhijiaAppContext;
    }

    /**
     * Posts appid, the ticket and disposable=true to the acquirecontext endpoint, with the token
     * as a query parameter. Only a data map with a non-empty openid yields a context; otherwise
     * null is returned, so a reply without an openid reads as no user rather than as an error.
     */
    @SuppressWarnings("unchecked")
    private static YunzhijiaAppContext getYunzhijiaAppContextByTicket(String sYunzhijiaHost, String token, String sAppID, String ticket) {
        YunzhijiaAppContext app = null;
        String url = sYunzhijiaHost + "/gateway/ticket/user/acquirecontext" + "?accessToken=" + token;
        Map<String, Object> bodyMap = new HashMap<>(8);
        bodyMap.put("appid", sAppID);
        bodyMap.put("ticket", ticket);
        bodyMap.put("disposable", true);
        Object data = getYunzhijiaINfo(url, true, null, bodyMap);
        Map<String, String> result = null;
        if (data != null) {
            result = (Map<String, String>) data;
        }
        if (result != null && StringUtils.isNotEmpty(result.get("openid"))) {
            Map<String, String> dataMap = result;
            // 构造页面对象
            app = new YunzhijiaAppContext();
            // 获取了OpenID
            app.setEid(dataMap.get("eid"));
            app.setOpenid(dataMap.get("openid"));
            app.setTid(dataMap.get("tid"));
            app.setUid(dataMap.get("uid"));
            app.setUsername(dataMap.get("username"));

        }
        return app;
    }

    /**
     * 获取云之家的AccessToken
     * @param sYzjHost 云之家的WEB地址
     * @param appId 云之家授权的ID
     * @param appSecret 云之家授权的Key
     * @return
     */
    public static String getAccessToken(String sYzjHost, String appId, String appSecret) {
        // Posts appId, secret, the current millisecond timestamp and scope=app to the token
        // endpoint, then reads accessToken from data. The result stays an empty string when data
        // is absent, while error codes and transport failures throw from getYunzhijiaINfo.
        String access_token = "";
        String timestamp = String.valueOf(System.currentTimeMillis());

        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("appId", appId);
        bodyMap.put("secret", appSecret);
        bodyMap.put("timestamp", timestamp);
        bodyMap.put("scope", "app");
        Object data = getYunzhijiaINfo(sYzjHost + "/gateway/oauth2/token/getAccessToken", true, null, bodyMap);
        Map<String, String> result = null;
        if (data != null) {
            result = (Map<String, String>) data;
            access_token = result.get("accessToken");
        }
        return access_token;
    }

    /**
     * With appJson true the map is posted as JSON; with false, HttpClientUtils.post is used
     * instead. Every caller here passes true and no headers. KDExceptions pass through unchanged
     * so their text is kept, and any other failure, such as a parse error, is wrapped with the URL
     * in the message. The returned data member may be null.
     */
    private static Object getYunzhijiaINfo(String url, boolean appJson, Map<String, String> header, Map<String, Object> data) {
        try {
            String resp = "";
            if (appJson) {
                resp = HttpClientUtils.postAppJson(url, header, data);
            } else {
                resp = HttpClientUtils.post(url, header, data);
            }
            if (StringUtils.isEmpty(resp)) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString("调用云之家失败，无有效数据。URL:%s", "YunzhijiaTicketService_1", "bos-login", new Object[0]), url)});
            }
            Map<String, Object> objMap = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
            // errorCode is read as an Integer; for example, a reply with errorCode 0 returns its
            // data, and any other code reports the reply's error member.
            if (0 != (((Integer) objMap.get("errorCode")).intValue())) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString("云之家数据调用失败，原因：%s。", "YunzhijiaTicketService_2", "bos-login", new Object[0]), objMap.get("error"))});
            }
            return objMap.get("data");
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            throw new KDException(e, LoginErrorCode.loginBizException, new Object[]{String.format(ResManager.loadKDString("访问云之家失败：%s，请联系管理员。", "YunzhijiaTicketService_3", "bos-login", new Object[0]), url)});
        }
    }

    /**
     * 生成二维码
     * @param tenantId  租户Id
     * @return
     */
    public static String getQRCodeURL(String tenantId){
        return getQRCodeURL(tenantId,true);
    }
    /**
     * 生成二维码
     * @param tenantId 租户Id
     * @param isYzjPublicCloud  是否云之家公有云部署
     * @return
     */
    public static String getQRCodeURL(String tenantId,boolean isYzjPublicCloud){
        // Builds host + /opencloud/openthird/qrconnet?appid=ID and appends &appName=NAME when a
        // name is configured. For example, host H and id 10 give
        // H/opencloud/openthird/qrconnet?appid=10. Unlike getContextByTicket, these values are not
        // trimmed.
        StringBuilder sb = new StringBuilder();
        String sYunzhijiaHost = System.getProperty("YunZhiJiaAppHost");
        String sAppID = System.getProperty("YZJAppID");
        if (!isYzjPublicCloud){
            sYunzhijiaHost = SystemPropertyUtils.getProptyByTenant("YunZhiJiaAppHost",RequestContext.get().getTenantId());
            sAppID = SystemPropertyUtils.getProptyByTenant("YZJAppID",RequestContext.get().getTenantId());
        }
        sb.append(sYunzhijiaHost);
        sb.append("/opencloud/openthird/qrconnet");
        sb.append("?appid=");
        sb.append(sAppID);
        // A tenant-specific name wins over the global one: for tenant t1, t1_YunZhiJiaAppName is
        // read first. This lookup uses the tenantId argument, while the non-public-cloud host and
        // id use the RequestContext tenant.
        String yzjName = System.getProperty(tenantId+"_"+"YunZhiJiaAppName");

        if(StringUtils.isEmpty(yzjName)){
            yzjName = System.getProperty("YunZhiJiaAppName");
        }

        if(StringUtils.isNotEmpty(yzjName)){
            sb.append("&appName=");
            sb.append(yzjName);
        }
        return sb.toString();
    }


    /**
     * Reads host, app id and app secret from the tenant properties cosmic_user_yzjhost,
     * cosmic_user_yzjappId and cosmic_user_yzjappStr. It gets a system token first, then posts the
     * ticket to the cosmicuser endpoint. It returns null when the token is empty or the reply
     * lacks an openid, and gateway errors propagate as KDException without rewrapping. The context
     * carries openid, uid, username, mobile and email, but no eid or tid.
     */
    public static YunzhijiaAppContext getCosmicUser(String ticket) throws IOException {

        String yzjHost =kd.bos.session.SystemPropertyUtils.getProptyByTenant("cosmic_user_yzjhost", RequestContext.get().getTenantId());
        String appId =SystemPropertyUtils.getProptyByTenant("cosmic_user_yzjappId", RequestContext.get().getTenantId());
        String appStr =SystemPropertyUtils.getProptyByTenant("cosmic_user_yzjappStr", RequestContext.get().getTenantId());
        
        String access_token = getSysAccessToken(yzjHost,appId,appStr);
        if (StringUtils.isEmpty(access_token)) {
            return null;
        }


        Map<String, Object> bodyMap = new HashMap<>(8);
        bodyMap.put("appid", appId);
        bodyMap.put("ticket", ticket);
        bodyMap.put("disposable", true);
        Map<String, String> header = new HashMap<>(8);
        String url =yzjHost+ "/gateway/ticket/cosmicuser" + "?accessToken=" + access_token;
        Object data = getYunzhijiaINfo(url, true, null, bodyMap);
        YunzhijiaAppContext app = null;
        Map<String, String> result = null;
        if (data != null) {
            result = (Map<String, String>) data;
        }
        if (result != null && StringUtils.isNotEmpty(result.get("openid"))) {
            Map<String, String> dataMap = result;
            // 构造页面对象
            app = new YunzhijiaAppContext();
            // 获取了OpenID
            app.setOpenid(dataMap.get("openid"));
            app.setUid(dataMap.get("uid"));
            app.setUsername(dataMap.get("username"));
            app.setMobile(dataMap.get("mobile"));
            app.setEmail(dataMap.get("email"));
        }
        return app;
    }

    /**
     * 获取云之家的AccessToken
     * @return
     */
    private static String getSysAccessToken(String yzjHost,String appId,String appSecret) throws IOException {
        // Differs from getAccessToken: it sends appSecret and scopes=cosmic_user_domain, and
        // compares errorCode as text, so both a numeric 0 and the string "0" pass. It logs the raw
        // reply before throwing on any other code.
        String access_token = "";
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("appId", appId);
        bodyMap.put("appSecret", appSecret);
        bodyMap.put("timestamp", timestamp);
        bodyMap.put("scopes","cosmic_user_domain");
        String url =yzjHost+ "/gateway/oauth2/getSysAccessToken";
        String resp = HttpClientUtils.postAppJson(url, null, bodyMap);
        if (StringUtils.isEmpty(resp)) {
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[]{String.format(ResManager.loadKDString("调用云之家失败，无有效数据。URL:%s", "YunzhijiaTicketService_1", BOS_LOGIN, new Object[0]), url)});
        }
        Map<String, Object> objMap = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class);
        if (!"0".equals(String.valueOf(objMap.get("errorCode")))) {
            logger.info(resp);
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object[]{String.format(ResManager.loadKDString("云之家数据调用失败，原因：%s。", "YunzhijiaTicketService_2", BOS_LOGIN, new Object[0]), objMap.get("error"))});
        }
        objMap =  (Map<String, Object>)objMap.get("data");
        if(objMap!=null){
            return objMap.get("accessToken")+"";
        }
        return access_token;
    }

}
