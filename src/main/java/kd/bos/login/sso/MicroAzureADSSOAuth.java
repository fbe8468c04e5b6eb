/*
 * Implements single sign-on through the OAuth 2.0 authorization-code flow. callTrdSSOLogin sends
 * the browser to the provider's authorize endpoint, with this application's context path as
 * redirect_uri. When the browser comes back with a code, getTrdSSOAuth exchanges it for an access
 * token (getToken), uses the token to fetch the user profile (getUserInfo) and maps one profile
 * field onto a UserAuthResult. The third_sso_auth_config row whose appid matches the configured
 * app id supplies the tenant id, the client secret and the userflag that picks that field, all
 * read in getMicroSSOAuthInfo. Both steps must send the same context path as redirect_uri, because
 * the token request repeats it. The state sent to the provider is kept in the browser's HTTP
 * session, and getTrdSSOAuth refuses a code that comes back without it.
 */
package kd.bos.login.sso;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.model.SSOAuthConfig;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.LoginPropertiesUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public class MicroAzureADSSOAuth implements ThirdSSOAuthHandler {
	private static final Log logger = LogFactory.getLog(MicroAzureADSSOAuth.class);
	private static final String STATE = "azure_sso_state";
	
	@Override
	public void callTrdSSOLogin(HttpServletRequest request, HttpServletResponse response, String backUrl) {
		// The config is looked up by the third argument alone. getTrdSSOAuth makes the same call,
		// so the app id sent here is the one later used as client_id in the token exchange.
		SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(null, null, "1");
		String redirectUrl = "";
		try {
			// 获取外网http替换url转码
			String url = RevProxyUtil.getURLContextPath(request);
			// The path is encoded because it becomes a query parameter value inside loginUrl.
			redirectUrl = URLEncoder.encode(url, "utf-8");
		} catch (Exception e) {
			logger.info("getRedirectUrl error",e);
		}

		String url = ssoAuthConfig.getUrl();
		if (url != null && url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		
		// The scope is already percent-encoded, so it goes into the query string unchanged.
		String scope = "https%3A%2F%2Fgraph.microsoft.com%2FUser.Read";
		// The account id fills the tenant path segment and the app id fills client_id.
		// response_mode=query makes the provider return the code and the state as the 'code' and
		// 'state' request parameters that getTrdSSOAuth reads.
		HttpSession session = request.getSession();
		if (session.getAttribute(STATE) == null) {
			session.setAttribute(STATE, UUID.randomUUID().toString());
		}
		String loginUrl = String.format(
				"%s/%s/oauth2/v2.0/authorize?client_id=%s&response_type=code&redirect_uri=%s&response_mode=query&scope=%s&state=%s",
				url, ssoAuthConfig.getAccountId(), ssoAuthConfig.getAppId(), redirectUrl, scope, session.getAttribute(STATE));
		try {
			response.sendRedirect(loginUrl);
		} catch (IOException e) {
			logger.info("callTrdSSOLogin error",e);
		}
	}

	/**
	 * Returns the fresh result without touching success when no code is present. Every other
	 * failure sets success false: a state other than the one this browser's session sent,
	 * exceptions thrown by getToken or getUserInfo are caught here, and a null or blank mapped
	 * user field also counts as failure.
	 */
	@Override
	public UserAuthResult getTrdSSOAuth(HttpServletRequest request, HttpServletResponse response) {
		UserAuthResult userAuthResult = new UserAuthResult();
		String code = request.getParameter("code");
		if (StringUtils.isBlank(code)) {
			logger.info("code is empty");
			return userAuthResult;
		}
		HttpSession session = request.getSession(false);
		Object state = session == null ? null : session.getAttribute(STATE);
		if (state == null || !state.equals(request.getParameter("state"))) {
			logger.info("state does not match");
			userAuthResult.setSucess(false);
			return userAuthResult;
		}

		SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(null, null, "1");
		String clientId = ssoAuthConfig.getAppId();

		try {
			String url = RevProxyUtil.getURLContextPath(request);
			// getToken returns token, tokenType and userflag. It throws KDException on an HTTP
			// error or a missing access_token, and the catch below turns that into a failed
			// result.
			Map<String, String> map = this.getToken(code, clientId, url);
			String respData = this.getUserInfo(map.get("token"), map.get("tokenType"));
			Map<String, Object> respMap = (Map<String, Object>) JSONUtils.cast(respData, Map.class);

			String id = (String) respMap.get("id");
			// A missing id is only logged and mapping continues, because the login key is
			// mobilePhone or mail, not id.
			if (StringUtils.isBlank(id)) {
				logger.info("getUser data:{}", respData);
			}

			// userflag comes from the config row, not from the profile. When it is blank, no user
			// is set and the check below reports failure.
			this.handleUserAuthResult(userAuthResult, respMap, map.get("userflag"));
			if (userAuthResult.getUser() == null || StringUtils.isBlank(userAuthResult.getUser().toString())) {
				userAuthResult.setSucess(false);
				return userAuthResult;
			}
			userAuthResult.setSucess(true);
		} catch (Exception e) {
			logger.info("getTrdSSOAuth error",e);
			userAuthResult.setSucess(false);
		}

		return userAuthResult;
	}

	/**
	 * Flag '1' takes mobilePhone and flag '2' takes mail from the profile. Any other value,
	 * including blank, leaves the user unset.
	 */
	private void handleUserAuthResult(UserAuthResult userAuthResult, Map<String, Object> data, String userflag) {
		if (StringUtils.isBlank(userflag)) {
			return;
		}
		switch (userflag) {
		case "1":
			userAuthResult.setUserType(UserProperType.Mobile);
			userAuthResult.setUser(data.get("mobilePhone"));
			break;
		case "2":
			userAuthResult.setUserType(UserProperType.Email);
			userAuthResult.setUser(data.get("mail"));
			break;
		default:
			break;
		}
	}

	/**
	 * Posts a form-encoded authorization_code request to the microsoftonline_url property, whose
	 * %s receives the tenant id. When no config row matches clientId, tenantId, clientSecret and
	 * userflag are all null.
	 */
	private Map<String, String> getToken(String code, String clientId, String redirectUri) {
		Map<String, String> microSSOAuthInfo = getMicroSSOAuthInfo(clientId);

		Map<String, String> resultMap = new HashMap<String, String>(0);
		String tenantId = microSSOAuthInfo.get("tenantId");
		String clientSecret = microSSOAuthInfo.get("clientSecret");
		String url = String.format(LoginPropertiesUtils.get("microsoftonline_url"), tenantId);

		Map<String, String> header = new HashMap<>(0);
		header.put("Content-Type", "application/x-www-form-urlencoded");

		Map<String, Object> body = new HashMap<>(0);
		body.put("grant_type", "authorization_code");
		body.put("client_id", clientId);
		body.put("client_secret", clientSecret);
		body.put("code", code);
		body.put("redirect_uri", redirectUri);

		String respData = null;
		Map<String, Object> respMap = null;

		try {
			respData = HttpClientUtils.post(url, header, body);
			respMap = (Map<String, Object>) JSONUtils.cast(respData, Map.class);
		} catch (Exception e) {
			logger.info("getToken error",e);
			throw new KDException(new ErrorCode("fail", e.getMessage()), new Object[0]);
		}
		
		// Stops before field access if parsing produced no map.
		if(respMap==null) {
			throw new KDException(new ErrorCode("fail", "respMap is empty"), new Object[0]);
		}
		
		// Only access_token is required here; token_type is passed through as found.
		String token = (String) respMap.get("access_token");
		if (StringUtils.isBlank(token)) {
			logger.info("getToken data:{}", respData);
			throw new KDException(new ErrorCode("fail", "token is empty"), new Object[0]);
		}
		String tokenType = (String) respMap.get("token_type");
		resultMap.put("token", token);
		resultMap.put("tokenType", tokenType);
		// userflag travels in the result so getTrdSSOAuth needs no second config lookup.
		resultMap.put("userflag", microSSOAuthInfo.get("userflag"));
		return resultMap;
	}

	/**
	 * Reads the cached third_sso_auth_config row for this appid and returns an empty map when no
	 * row matches. The secret is decoded only when the encrypter recognises it as encrypted, so a
	 * plain secret passes through unchanged.
	 */
	private Map<String, String> getMicroSSOAuthInfo(String clientId) {

		Map<String, String> map = new HashMap<>(0);

		QFilter qFilter = new QFilter("appid", "=", clientId);
		DynamicObject ssoAuthConfig = BusinessDataServiceHelper.loadSingleFromCache("third_sso_auth_config",
				"accountid, appsecret, userflag", new QFilter[] { qFilter });

		if (ssoAuthConfig != null) {
			map.put("tenantId", ssoAuthConfig.getString("accountid"));
			String appSecret = ssoAuthConfig.getString("appsecret");
			if (StringUtils.isNotBlank(appSecret) && EncrypterFactory.getEncrypter().isEncrypted(appSecret)) {
				appSecret = EncrypterFactory.getEncrypter().decode(appSecret);
			}
			map.put("clientSecret", appSecret);
			map.put("userflag", ssoAuthConfig.getString("userflag"));
		}
		return map;
	}

	/**
	 * Sends 'tokenType token' as the Authorization header, e.g. 'Bearer abc'. It returns the raw
	 * JSON body for the caller to parse and wraps any failure in KDException.
	 */
	private String getUserInfo(String token, String tokenType) {
		String userInfoUrl = LoginPropertiesUtils.get("microsoftonline_user_url");
		Map<String, String> header = new HashMap<>(0);
		header.put("Authorization", tokenType + " " + token);

		try {
			return HttpClientUtils.get(userInfoUrl, header, null);
		} catch (Exception e) {
			logger.info("getUser error",e);
			throw new KDException(new ErrorCode("fail", e.getMessage()), new Object[0]);
		}
	}
}
