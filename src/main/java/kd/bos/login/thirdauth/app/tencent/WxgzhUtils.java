/*
 * Static helpers that call the remote "wxgzh" HTTP endpoints under a configurable base URL.
 * `getAccess_token` exchanges an authorization code for the access token and openid and returns
 * both joined by TOKEN_OPENID_SPLIT. `getUserInfo` fetches the user profile as a map. Each method
 * returns null on blank arguments, on a request or parse failure, or when the response carries
 * "errcode".
 */
package kd.bos.login.thirdauth.app.tencent;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginPropertiesUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class WxgzhUtils {

	private static Log logger = LogFactory.getLog(WxgzhUtils.class);
	public static final String TOKEN_OPENID_SPLIT = "token_openid_split";


	/**
	 * Read from login properties when the class loads. `getAccess_token` overwrites it whenever
	 * the "wxgzh_url" system property is set, and later `getUserInfo` calls then use that value
	 * too.
	 */
	public static String wxgzhUrl = LoginPropertiesUtils.get("wxgzh_url");


	/**
	 * 获取使用者的access_token
	 * 
	 * @param appid
	 * @param secret
	 * @param code
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getAccess_token(String appid, String secret, String code) {
		// 检验参数
		if ((null == appid) || (appid.trim().isEmpty())) {
			// Blank arguments return null before any network call.
			return null;
		}
		if ((null == secret) || (secret.trim().isEmpty())) {
			return null;
		}
		if ((null == code) || (code.trim().isEmpty())) {
			return null;
		}
		logger.info("get access_token from Wxgzh ");
		String url = System.getProperty("wxgzh_url");
		if (StringUtils.isNotEmpty(url)) {
			wxgzhUrl = LoginUtils.getPathString(url);
		}
		StringBuilder access_token_url = new StringBuilder(wxgzhUrl)
				.append("/oauth2/access_token?appid=");
		access_token_url.append(appid).append("&secret=").append(secret).append("&code=").append(code)
				.append("&grant_type=authorization_code");
		HashMap<String, String> map = null;
		try {
			String data = HttpClientUtils.get(access_token_url.toString());
			// A failed request or unparsable body is logged, and map stays null.
			map = (HashMap<String, String>) JSON.parseObject(data, HashMap.class);
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		// A missing "errcode" counts as success. For example token "T" and openid "O" give
		// "Ttoken_openid_splitO". A missing field appears as the text "null".
		if (map.get("errcode") == null) {
			return map.get("access_token") + TOKEN_OPENID_SPLIT + map.get("openid");
		} else {
			logger.error(map.get("errmsg"));
			return null;
		}
	}

	// 获取用户基本信息
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getUserInfo(String access_token, String openid) {
		// 检验参数
		if ((null == openid) || (openid.trim().isEmpty())) {
			return null;
		}
		if ((null == access_token) || (access_token.trim().isEmpty())) {
			return null;
		}
		StringBuilder getUserInfo_url = new StringBuilder(wxgzhUrl)
				.append("/userinfo?access_token=");
		getUserInfo_url.append(access_token).append("&openid=").append(openid).append("&lang=zh_CN");
		HashMap<String, String> map = null;
		try {
			String data = HttpClientUtils.get(getUserInfo_url.toString());
			map = (HashMap<String, String>) JSON.parseObject(data, HashMap.class);
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		// The same "errcode" rule applies here, and the parsed map is returned unchanged.
		if (map.get("errcode") == null) {
			return map;
		} else {
			logger.error(map.get("errmsg"));
			return null;
		}
	}
}
