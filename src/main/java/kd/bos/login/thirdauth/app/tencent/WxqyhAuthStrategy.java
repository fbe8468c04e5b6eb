/*
 * Builds the one signature entry that a page needs to set up the JS API of a wxqyh app. The corp
 * secret is looked up in cts_wxqyh by corp id and agent id. If none is found, it comes from
 * WxqyhUtils.getCorpSecret, which also replaces the corp id on the passed-in ThirdAuthApp. The
 * secret is exchanged for an access token and the token for a ticket. That ticket, a random
 * 16-character nonce, a millisecond timestamp and the access URL are then hashed into the
 * signature.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.AuthSignatureResult;
import kd.bos.login.model.ThirdAuthApp;
import kd.bos.login.thirdauth.app.ThirdAppAuthStrategy;
import kd.bos.login.utils.SHAUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WxqyhAuthStrategy implements ThirdAppAuthStrategy {
    
    private static Log logger = LogFactory.getLog(WxqyhAuthStrategy.class);

    @Override
    public List<AuthSignatureResult> getJsSignatureList(Account currentCenter, ThirdAuthApp thirdAuthAppInfo) {
        // The list ends up with one entry on success; any failure is thrown as a KDException
        // below, and one that is not already a KDException is logged first.
        List<AuthSignatureResult> authSignatureResultList = new ArrayList<>(2);
        try {
            AuthSignatureResult authSignatureResult = new AuthSignatureResult();
            String corpSecret = StringUtils.getTrimedBlank(getCorpSecret(thirdAuthAppInfo.getCorpId(),thirdAuthAppInfo.getAgentId(),currentCenter));
            
            if(org.apache.commons.lang3.StringUtils.isBlank(corpSecret)) {
            	// The fallback overwrites the caller's corp id, so the token request and the
            	// returned eid both use the fallback corp.
            	CorpObj corpObj = WxqyhUtils.getCorpSecret(currentCenter);
            	if(corpObj!=null) {
            		corpSecret = corpObj.getCorpSecret();
            		thirdAuthAppInfo.setCorpId(corpObj.getCorpId());
            	}
            }
            
            // Checked only after the fallback, since a blank configured corp id can still be
            // filled from the fallback object.
            if(org.apache.commons.lang3.StringUtils.isBlank(thirdAuthAppInfo.getCorpId())) {
            	throw new KDException(LoginErrorCode.loginBizException,"corpId is null");
            }
            
            if(org.apache.commons.lang3.StringUtils.isBlank(corpSecret)) {
            	throw new KDException(LoginErrorCode.loginBizException,"secret is null");
            }
            
            String accessToken = WxqyhUtils.getAccess_token(thirdAuthAppInfo.getCorpId(),corpSecret,currentCenter);
            
            if(org.apache.commons.lang3.StringUtils.isBlank(accessToken)) {
            	throw new KDException(LoginErrorCode.loginBizException,"accessToken is null,please check the configuration.");
            }
            
            String ticket = WxqyhUtils.getWeixinTicket(accessToken,currentCenter);
            if(org.apache.commons.lang3.StringUtils.isBlank(ticket)) {
            	throw new KDException(LoginErrorCode.loginBizException,"ticket is null,please check the configuration.");
            }
            
            String noncestr = StringUtils.randomWord(16);
            
            // Date.getTime gives milliseconds, and the same value is both signed and returned, so
            // the two always match.
            long timestamp = new Date().getTime();  
            
            StringBuilder sign = new StringBuilder();
            // With ticket T, nonce N, timestamp 123 and URL U, the signed text is
            // "jsapi_ticket=T&noncestr=N&timestamp=123&url=U", with the keys in alphabetical
            // order.
            sign.append("jsapi_ticket=").append(ticket).append("&noncestr=")
							            .append(noncestr).append("&timestamp=")
							            .append(timestamp).append("&url=")
							            .append(thirdAuthAppInfo.getAccessUrl());
            
            String signature = SHAUtils.sha(sign.toString());
            
            authSignatureResult.setSignature(signature);
            authSignatureResult.setNonce(noncestr);
            authSignatureResult.setTimestamp(timestamp);
            authSignatureResult.setEid(thirdAuthAppInfo.getCorpId());
            authSignatureResult.setAppId(thirdAuthAppInfo.getLightAppId());
            authSignatureResult.setAgentId(thirdAuthAppInfo.getAgentId());
            authSignatureResult.setConfigType("config");
            authSignatureResultList.add(authSignatureResult);
		} catch(KDException e){
			throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
		} catch (Exception e) {
			logger.error("getAuthSignatureList error", e);
			throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
		}
        
        return authSignatureResultList;
    }
    
    /**
     * 获取对应企业微信应用的corpSecret
     * <p/>
     * 多企业、多应用支持
     */
    private String getCorpSecret(String corpId, String agentId, Account currentCenter) {
        // Only the first row matching both corp id and agent id is used. Its secret is decoded
        // when Encrypters reports it as encrypted, and null is returned when no row matches.
        DynamicObjectCollection load = QueryServiceHelper.query("cts_wxqyh","corpsecret",
            new QFilter[] { new QFilter("corpid", "=", corpId), new QFilter("agentid", "=", agentId) });
        if (null != load && load.size() > 0) {
            DynamicObject dynamicObject = load.get(0);
            String corpsecret = dynamicObject.getString("corpsecret");
            if (Encrypters.isEncrypted(corpsecret)) {
                corpsecret = Encrypters.decode(corpsecret);
            }
            return corpsecret;
        }
        return null;
    }

}
