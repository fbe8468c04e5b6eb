/*
 * Builds the JS-SDK configuration signature for a Feishu light app: it obtains an app access token
 * and then a jsapi ticket through FeiShuUtils, signs ticket, nonce, timestamp and access URL, and
 * returns a list with a single AuthSignatureResult. The light app id is sent both as feishu_app_id
 * and flyBookAppId, so the secret must come from the fly book configuration table. Business errors
 * surface as KDException, while other failures leave the returned list empty.
 */
package kd.bos.login.thirdauth.app.feishu;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.thirdauth.app.ThirdAppAuthStrategy;
import kd.bos.login.thirdauth.app.dingding.DDConfigSign;

import org.apache.commons.lang3.StringUtils;

public class FeiShuAuthStrategy implements ThirdAppAuthStrategy{
    private static Log logger = LogFactory.getLog(FeiShuAuthStrategy.class);

    @Override
    public List<AuthSignatureResult> getJsSignatureList(Account currentCenter, ThirdAuthApp thirdAuthAppInfo) {
        List<AuthSignatureResult> authSignatureResultList = new ArrayList<>(2);
        try {
            AuthSignatureResult authSignatureResult = new AuthSignatureResult();
            Map<String, Object> parameters = new HashMap<>(8);
            parameters.put("feishu_app_id", thirdAuthAppInfo.getLightAppId());
            // lightAppId同时作为flyBookAppId传递
            parameters.put("flyBookAppId", thirdAuthAppInfo.getLightAppId());
            parameters.put(FeiShuUtils.FEISHU_URL_KEY, FeiShuUtils.getFlyUrl(currentCenter));
            if (StringUtils.isBlank(thirdAuthAppInfo.getLightAppId())) {
                throw new KDException(LoginErrorCode.loginBizException, "lightAppId is null.");
            }
            // getAppAccessToken swallows failures and returns null, so a missing secret or a
            // failed request shows up at the blank check below rather than as an exception.
            String appAccessToken = FeiShuUtils.getAppAccessToken(parameters, currentCenter);
            if (StringUtils.isBlank(appAccessToken)) {
                throw new KDException(LoginErrorCode.loginBizException, "appAccessToken is null,please check the configuration.");
            }
            // 获取ticket
            String jsapiTicket = FeiShuUtils.getJsapiTicket(currentCenter, appAccessToken);
            if (StringUtils.isBlank(jsapiTicket)) {
                throw new KDException(LoginErrorCode.loginBizException, "jsapiTicket is null,please check the configuration.");
            }
            // 16位长度
            String noncestr = kd.bos.login.utils.StringUtils.randomWord(16);
            // Millisecond epoch time; the same value is both signed and returned in the result, so
            // the two always match.
            long timestamp = new Date().getTime();
            String sign = DDConfigSign.shaSign(jsapiTicket, noncestr, timestamp, thirdAuthAppInfo.getAccessUrl());
            authSignatureResult.setSignature(sign);
            authSignatureResult.setNonce(noncestr);
            authSignatureResult.setSignature(sign);
            authSignatureResult.setTimestamp(timestamp);
            authSignatureResult.setEid(thirdAuthAppInfo.getCorpId());
            authSignatureResult.setAppId(thirdAuthAppInfo.getLightAppId());
            authSignatureResult.setConfigType("config");
            authSignatureResultList.add(authSignatureResult);
        } catch (KDException e) {
            throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
        } catch (Exception e){
            logger.error("getAuthSignatureList error", e);
            throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
        }
        return authSignatureResultList;
    }
}
