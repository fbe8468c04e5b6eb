/*
 * Implements single sign-on against an external login service at the configured URL.
 * callTrdSSOLogin sends the browser to that service's login.html, with a redirect back to this
 * platform's index.html carrying app_client_id, thirdAccountId and response_code=code;
 * isNeedHandle recognises the return by app_client_id plus code. getTrdSSOAuth then finds the
 * config by those two parameters and gets an application access token, shared through a static
 * cache under the config's app id and account id. It calls the service's getUserInfo endpoint
 * with the code and maps the user field chosen by the config's user flag onto a UserAuthResult.
 * Any missing piece leaves success false.
 */
package kd.bos.login.sso;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.filter.LoginManage;
import kd.bos.login.model.SSOAuthConfig;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class MultiTenantSSOAuth implements ThirdSSOAuthHandler {

	private static final Log logger = LogFactory.getLog(MultiTenantSSOAuth.class);
	/**
	 * Because this is static, one cached token serves every instance for the same app id and
	 * account id.
	 */
	private static LoginCacheService cacheService = new LoginCacheService();

	@Override
	public void callTrdSSOLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse, String backUrl) {
		try {
			// Without a config or a URL, the else branch sends the user to the standard login page
			// instead.
			SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(null, null, "1");
			if (ssoAuthConfig != null && StringUtils.isNotBlank(ssoAuthConfig.getUrl())) {
				StringBuilder url = new StringBuilder();
				url.append(UrlService.getDomainContextUrl()).append("/index.html?");
				// The incoming query string is kept so its parameters survive the round trip. When
				// it is blank, the URL reads 'index.html?&app_client_id=...'.
				if (StringUtils.isNotBlank(servletRequest.getQueryString())) {
					url.append(servletRequest.getQueryString());
				}
				// These parameters come back with the redirect and are exactly what isNeedHandle
				// and getTrdSSOAuth read.
				url.append("&app_client_id=").append(ssoAuthConfig.getAppId()).append("&thirdAccountId=")
						.append(ssoAuthConfig.getAccountId()).append("&response_code=code");
				// The whole return URL is encoded as the single redirect value, so its own '&' and
				// '=' are not split into login.html's parameters.
				servletResponse.sendRedirect(ssoAuthConfig.getUrl() + "/login.html?redirect="
						+ URLEncoder.encode(url.toString(), "UTF-8"));
				return;
			} else {
				LoginManage loginManage = new LoginManage();
				loginManage.redirectToStandardLogin(servletRequest, servletResponse);
			}
		} catch (IOException e) {
			DisCardUtil.discard();
		}
	}

	@Override
	public UserAuthResult getTrdSSOAuth(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		UserAuthResult userAuthResult = new UserAuthResult();
		// Starting at false lets each early return report failure without setting it again.
		userAuthResult.setSucess(false);
		// The config is chosen by the parameters that callTrdSSOLogin appended to the return URL,
		// so it can differ from the one used for the outbound redirect.
		SSOAuthConfig ssoAuthConfig = ThirdAppService.getThirdSSOAuthConfig(
				servletRequest.getParameter("app_client_id"),
				servletRequest.getParameter("thirdAccountId"),	
				null);
		try {
			String code = servletRequest.getParameter("code");
			if (StringUtils.isBlank(code)) {
				return userAuthResult;
			}
			if (ssoAuthConfig == null || StringUtils.isBlank(ssoAuthConfig.getAppId())) {
				return userAuthResult;
			}
			
			String thirdAccountId = ssoAuthConfig.getAccountId();
			Map<String, String> headerParam = new HashMap<>(8);
			Map<String, Object> body = wrapRequestBody(ssoAuthConfig, thirdAccountId);
			
			// 获取accesstoken
			String token = getAccessToken(ssoAuthConfig, headerParam, body);
			// Only getUserMap receives the code. The token authenticates this application, while
			// the code identifies the user.
			Map<String, Object> data = getUserMap(ssoAuthConfig, code, headerParam, thirdAccountId, token);
			// The map is empty when the response was empty or had no data object.
			if (data.isEmpty()) {
				return userAuthResult;
			}

			userAuthResult = handleUserAuthResult(userAuthResult, data, ssoAuthConfig);
			if (userAuthResult.getUser() == null || StringUtils.isBlank(userAuthResult.getUser().toString())) {
				userAuthResult.setSucess(false);
				return userAuthResult;
			}
			userAuthResult.setSucess(true);
		} catch (Exception e) {
			// Any exception leaves success false, because true is set only as the last step.
			logger.error(e);
		}
		return userAuthResult;
	}
	
	/**
	 * The key read from the data object is userName, mobile, email or workNumber. An unknown or
	 * blank flag returns the result with no user, which getTrdSSOAuth treats as failure.
	 */
	private UserAuthResult handleUserAuthResult(UserAuthResult userAuthResult, Map<String, Object> data,
			SSOAuthConfig ssoAuthConfig) {
		// 用户标识 0-用户名 1-手机号 2-邮箱 3-工号
		if (StringUtils.isBlank(ssoAuthConfig.getUserFlag())) {
			return userAuthResult;
		}
		switch (ssoAuthConfig.getUserFlag()) {
		case "0":
			userAuthResult.setUserType(UserProperType.UserName);
			userAuthResult.setUser(data.get("userName"));
			break;
		case "1":
			userAuthResult.setUserType(UserProperType.Mobile);
			userAuthResult.setUser(data.get("mobile"));
			break;
		case "2":
			userAuthResult.setUserType(UserProperType.Email);
			userAuthResult.setUser(data.get("email"));
			break;
		case "3":
			userAuthResult.setUserType(UserProperType.WorkerNumber);
			userAuthResult.setUser(data.get("workNumber"));
			break;
		default:
			break;
		}
		return userAuthResult;
	}

	/**
	 * Reuses the cached token when present. Otherwise it posts the body as JSON to /api/login.do
	 * and caches data.access_token. If the response is empty or lacks data, nothing is cached and
	 * the token stays as read from the cache.
	 */
	private String getAccessToken(SSOAuthConfig ssoAuthConfig, Map<String, String> headerParam, Map<String, Object> body) throws IOException {
		String cacheKey = "multi_tenantsso_auth_" + ssoAuthConfig.getAppId() + "_" + ssoAuthConfig.getAccountId();
		String token = cacheService.get(cacheKey);
		if (StringUtils.isBlank(token)) {
			String resp = HttpClientUtils.postAppJson(ssoAuthConfig.getUrl() + "/api/login.do", headerParam,
					body, 5000, 6000);
			if (StringUtils.isNotEmpty(resp)) {
				Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
				if (result.get("data") != null) {
					Map<String, Object> tokenData = (Map<String, Object>) result.get("data");
					token = tokenData.get("access_token").toString();
					// Cached for a quarter of the tenant's token timeout (e.g. 7200 gives 1800),
					// so it is refreshed well before the provider-side expiry.
					cacheService.put(cacheKey, token,
							ThirdAPIAPPUtils.getTokenTimeout(RequestContext.get().getTenantId()) / 4);
				} else {
					logger.info(resp);
				}
			}
		}

		return token;
	}

	private Map<String, Object> getUserMap(SSOAuthConfig ssoAuthConfig, String code,
			Map<String, String> headerParam, String thirdAccountId, String token) throws Exception {
		Map<String, Object> data = new HashMap<>(8);
		// headerParam is the same map passed to getAccessToken, and the token header is only added
		// at this point.
		headerParam.put("accessToken", token);
		// The code is URL-encoded here, while thirdAccountId is appended as is.
		String resp = HttpClientUtils.get(
				ssoAuthConfig.getUrl() + "/kapi/v2/secm/authen/getUserInfo?code=" + URLEncoder.encode(code, "UTF-8")
						+ "&accountId=" + thirdAccountId,
				headerParam, null, 3000, 5000);
		if (StringUtils.isNotEmpty(resp)) {
			Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
			if (result.get("data") != null) {
				data = (Map<String, Object>) result.get("data");
			} else {
				logger.info(resp);
			}
		}
		return data;
	}
	
	/**
	 * Builds the login.do body from the config: the third user with usertype UserName, the app id,
	 * the account id and the app secret. The secret is decoded only when Encrypters recognises it
	 * as encrypted.
	 */
	private Map<String, Object> wrapRequestBody(SSOAuthConfig ssoAuthConfig, String thirdAccountId) {
		Map<String, Object> body = new HashMap<>(8);
		body.put("user", ssoAuthConfig.getThirdUser());
		body.put("usertype", "UserName");
		String appId = ssoAuthConfig.getAppId();
		body.put("appId", appId);
		body.put("accountId", thirdAccountId);
		String appSecuret = ssoAuthConfig.getAppSecret();
		if (Encrypters.isEncrypted(appSecuret)) {
			appSecuret = Encrypters.decode(appSecuret);
		}
		body.put("appSecuret", appSecuret);
		return body;
	}

	/**
	 * Returns true only when both app_client_id and code are non-blank, which is the case on the
	 * return from the login page that callTrdSSOLogin set up.
	 */
	@Override
	public boolean isNeedHandle(HttpServletRequest request) {
		 String appClientId = request.getParameter("app_client_id");
         String code = request.getParameter("code");
         if (StringUtils.isNotBlank(appClientId) && StringUtils.isNotBlank(code)) {
        	 return true;
         }
         return false;
	}
}
