/*
 * Trades a light-app ticket for the user of a private Yunzhijia deployment. The tenant's settings
 * YunZhiJiaAppHost, YZJAppID and YZJAppSecret name the gateway and the app (a registered app id brings its
 * own secret); the gateway answers an app token, then the ticket's context, whose mobile names the user.
 */
package kd.bos.login.yzjprivate.lightapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.yunzhijia.AppInfo;
import kd.bos.login.yunzhijia.YzjAppSingleton;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.util.HttpClientUtils;

public class YunzhijiaPcdTicketService {
    private static final Log logger = LogFactory.getLog(YunzhijiaPcdTicketService.class);

    /**
     * 票据对应的用户；票据无效时为null
     */
    public static AppContext getContextByTicket(String tenantId, String appId, String ticket) throws IOException {
        String host = SystemPropertyUtils.getProptyByTenant("YunZhiJiaAppHost", tenantId);
        AppInfo app = StringUtils.isEmpty(appId) ? null : YzjAppSingleton.getInstance().getAppInfo(appId);
        String yzjAppId = app != null ? appId : SystemPropertyUtils.getProptyByTenant("YZJAppID", tenantId);
        String secret = app != null ? app.getSecret() : SystemPropertyUtils.getProptyByTenant("YZJAppSecret", tenantId);
        String token = YunzhijiaTicketService.getAccessToken(host, yzjAppId, secret);
        if (StringUtils.isBlank(token)) {
            return null;
        }
        Map<String, Object> body = new HashMap<>(4);
        body.put("appid", yzjAppId);
        body.put("ticket", ticket);
        body.put("disposable", true);
        String resp = HttpClientUtils.postAppJson(host + "/gateway/ticket/user/acquirecontext?accessToken=" + token, null, body);
        JSONObject data = StringUtils.isBlank(resp) ? null : JSONObject.parseObject(resp).getJSONObject("data");
        if (data == null || StringUtils.isBlank(data.getString("mobile"))) {
            logger.info("YunzhijiaPcdTicketService: no user for the ticket, " + resp);
            return null;
        }
        return new AppContext(data.getString("mobile"));
    }
}
