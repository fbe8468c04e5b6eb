/*
 * Issues short-lived authorization codes for the logged-in user and appends them to redirect URLs.
 * generateRedirectURL takes redirect_uri or redirect plus app_client_id and checks the redirect
 * host against the domains registered for that app. It then reads userId from the session and
 * appends code=. buildSecureAccessUrl does the same without the host check, using the global
 * session id, and appends ticket= plus source platform and account id. Both rely on the private
 * generateAuthorizaCode, which caches code to userId for 300 seconds. Result maps carry "message"
 * on failure, and errorCode "0", code and redirectUri on success.
 */
package kd.bos.login.service.impl;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.service.ILoginAuthenticationService;
import kd.bos.openapi.base.security.api.impl.OpenApiAuthServiceImpl;
import kd.bos.openapi.security.auth.OpenApiAuthService;
import kd.bos.openapi.security.model.SsoIpInfoDto;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.apache.commons.lang3.StringUtils;

public class LoginAuthenticationServiceImpl implements ILoginAuthenticationService {
	/**
	 * Codes are stored here as keys with the userId as value, so whoever later reads the cache
	 * with the code gets the user.
	 */
	private LoginCacheService cacheService = new LoginCacheService();
	
	private static Log logger = LogFactory.getLog(LoginAuthenticationServiceImpl.class);

	private OpenApiAuthService openApiAuthService = new OpenApiAuthServiceImpl();

	@Override
	public Map<String, Object> generateRedirectURL(HttpServletRequest servletRequest, Account currentCenter,
			String sessionId) {
		// 返回所需参数 code redirectUri
		Map<String, Object> result = new HashMap<>(8);
		try {
			String redirectUri = servletRequest.getParameter("redirect_uri");
			if (StringUtils.isBlank(redirectUri)) {
				redirectUri = servletRequest.getParameter("redirect");
			}
			if (StringUtils.isBlank(redirectUri)) {
				result.put("message", "redirect is null");
				return result;
			}
			// Decoding first lets an app_client_id that sits inside an encoded redirect be found
			// by the fallback below.
			redirectUri = URLDecoder.decode(redirectUri, "UTF-8");

			// 获取参数 app_client_id
			String appId = servletRequest.getParameter("app_client_id");
			if (StringUtils.isBlank(appId) && redirectUri.contains("app_client_id=")) {
				appId = getParam(redirectUri, "app_client_id=");
			}
			if (StringUtils.isBlank(appId)) {
				result.put("message", "app_client_id is null");
				return result;
			}

			// 判断redirect可信性
			if (!checkReliableRedirect(appId, redirectUri)) {
				result.put("message", ResManager.loadKDString("redirect非可信跳转地址。",
						"LoginAuthenticationServiceImpl_1", "bos-login"));
				return result;
			}

			// 获取用户信息
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
			String userId = sessionDAO.getAttribute("userId");

			// 获取授权码
			result = generateAuthorizaCode(servletRequest, currentCenter, userId);

			if (result != null && ("0").equals(result.get("errorCode"))) {
				// 拼接 redirectUri
				if (redirectUri.contains("?")) {
					redirectUri += "&code=";
				} else {
					redirectUri += "?code=";
				}
				redirectUri += result.get("code");
				result.put("redirectUri", redirectUri);
			}
		} catch (Exception e) {
			result.put("message", e.getMessage());
			logger.info("kd.bos.login.service.impl.LoginAuthenticationServiceImpl.generateRedirectURL#error", e);
		}
		return result;
	}

	// 判断redirect可信性
	private boolean checkReliableRedirect(String appId, String redirectUri) {
		if (StringUtils.isBlank(redirectUri)) {
			return false;
		}
		if(redirectUri.startsWith("https://")) {
			redirectUri = redirectUri.substring("https://".length());
		}else if(redirectUri.startsWith("http://")) {
			redirectUri = redirectUri.substring("http://".length());
		}
		List<SsoIpInfoDto> list = openApiAuthService.findSsoIpInfoByThirdAppNum(appId);
		for (SsoIpInfoDto ssoIpInfoDto : list) {
			if (redirectUri.split("/")[0].equals(ssoIpInfoDto.getDomainIp())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The request and account arguments are not used; only userId decides the result.
	 */
	@Override
	public Map<String, Object> generateAuthorizaCode(HttpServletRequest servletRequest, Account currentCenter,
			String userId) {
		return generateAuthorizaCode(userId);
	}

	@Override
	public Map<String, Object> initThirdAppsConfig(String opType, String thirdAppsConfigData) {
		// Returns null without acting on either argument.
		return null;
	}

	/**
	 * 通过key 获取param
	 */
	private String getParam(String redirect, String key) {
		String param = redirect.substring(redirect.indexOf(key));
		if (param.indexOf("&") >= 1) {
			param = param.substring(0, param.indexOf("&"));
		}
		param = param.substring(param.indexOf("=") + 1);
		return param;
	}
	
	@Override
	public Map<String, Object> buildSecureAccessUrl(String redirectUri) {
		Map<String, Object> result = new HashMap<>(8);
		try {
			if (StringUtils.isBlank(redirectUri)) {
				result.put("message", "redirect is null");
				return result;
			}
			redirectUri = URLDecoder.decode(redirectUri, "UTF-8");

			// 获取用户信息
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(RequestContext.get().getGlobalSessionId());
			String userId = sessionDAO.getAttribute("userId");

			// 获取授权码
			result = generateAuthorizaCode(userId);

			if (result != null && ("0").equals(result.get("errorCode"))) {
				// 拼接 redirectUri
				if (redirectUri.contains("?")) {
					redirectUri += "&ticket=";
				} else {
					redirectUri += "?ticket=";
				}
				redirectUri += result.get("code") + "&source_platform=cosmic_erp&source_accountId="+ RequestContext.get().getAccountId();
				result.put("redirectUri", redirectUri);
			}
		} catch (Exception e) {
			result.put("message", e.getMessage());
			logger.info("kd.bos.login.service.impl.LoginAuthenticationServiceImpl.generateRedirectURL#error", e);
		}
		return result;
	}
	
	private Map<String, Object> generateAuthorizaCode(String userId) {
		Map<String, Object> result = new HashMap<>(8);
		// Without a session user, no errorCode is set, so both callers skip building the URL.
		if (StringUtils.isBlank(userId)) {
			result.put("message", "session is invalid");
			return result;
		}
		// 生成授权码
		String code = RequestContext.get().getAccountId() + "_" + kd.bos.login.utils.StringUtils.randomWord(64); 
		// 设置 code 的有效期为300秒（5分钟）
		int EXPIRE = 300;

		// The entry expires after 300 seconds, so a code not redeemed within five minutes is gone
		// from the cache.
		cacheService.put(code, userId, EXPIRE, TimeUnit.SECONDS);
		result.put("errorCode", "0");
		result.put("code", code);
		return result;
	}
}
