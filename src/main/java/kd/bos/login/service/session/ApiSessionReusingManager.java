/*
 * Caches an API session id under a key built from request fields, so a later login request with
 * matching values can reuse that session. recordSession is an event-bus subscriber that may run
 * concurrently; after the client, post-data and field checks it stores the new session id with the
 * session timeout. tryReusingSession reads the id back, confirms the session still has a tenantId
 * attribute, then touches both the session and the cache entry. Both methods build the same
 * RequestParam key, so they match only when IP, account, appId, user, usertype and language are
 * all equal.
 */
package kd.bos.login.service.session;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.service.session.event.CreateSessionEvent;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 同一个用户在同一个终端访问，且请求参数相同，则复用Session，设置的Session过期时过会自动失效
 *
 */
public class ApiSessionReusingManager {

	/**
	 * One static cache shared by every instance, so sessions recorded by one instance are visible
	 * to all.
	 */
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("API_SESSION_DATA", new DistributeCacheHAPolicy(true, true));

	@Subscribe
	@AllowConcurrentEvents
	public void recordSession(CreateSessionEvent event) {

		// 校验客户端类型是否允许记录Session
		if (!validateForClient(event.getClientLevel1(), event.getClientLevel2())) {
			return;
		}

		if (!validateForPostData(event)) {
			// 未带上请求参数生成Session，不记录sessionid
			return;
		}

		RequestParam requestParam = new RequestParam(event.getPostData(), event.getParams().getIP(),
				event.getCurrentCenter());
		if (!requestParam.validate()) {
			return;
		}
		// The cache lifetime equals the session timeout, so the mapping lapses at about the same
		// time as the session.
		cache.put(requestParam.getCacheKey(), event.getSessionId(), event.getParams().getTimeOut());

	}

	public Optional<String> tryReusingSession(Map<String, String> postData, SessionParams params,
			Account currentCenter) {
		if (postData == null || postData.isEmpty()) {
			return Optional.empty();
		}

		RequestParam requestParam = new RequestParam(postData, params.getIP(), currentCenter);
		if (!requestParam.validate()) {
			return Optional.empty();
		}
		// An absent key reads as blank and yields empty.
		String sessionId = (String) cache.get(requestParam.getCacheKey());
		if (StringUtils.isBlank(sessionId)) {
			return Optional.empty();
		}

		// A cached id whose session has lost its tenantId is not returned; its entry is left to
		// expire.
		if (!existSessionInfo(sessionId)) {
			return Optional.empty();
		}
		// The session and its cache mapping are both renewed, so neither outlives the other.
		SessionManager.touchSession(sessionId);
		touchReusingSession(requestParam.getCacheKey(), params.getTimeOut());
		return Optional.of(sessionId);
	}

	private boolean existSessionInfo(String sessionId) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
		String attribute = sessionDAO.getAttribute("tenantId");
		return StringUtils.isNotBlank(attribute);
	}

	private void touchReusingSession(String cacheKey, int timeOut) {
		cache.expireAfter(cacheKey, timeOut);
	}

	private boolean validateForPostData(CreateSessionEvent event) {
		Map<String, String> postData = event.getPostData();
		if (postData == null || postData.isEmpty()) {
			return false;
		}
		return true;
	}

	// 当前不对任何客户端记录Session
	private boolean validateForClient(LoginClientEnum clientLevel1, LoginClientEnum clientLevel2) {
		return false;
	}

	class RequestParam {

		private String accountId;

		private String appId;

		private String appSecuret;

		private String user;

		private String usertype;

		private String password;

		private String language;


		private String ip;

		public RequestParam(Map<String, String> postData, String ip, Account currentCenter) {
			// currentCenter must be non-null; keys missing from postData leave the matching fields
			// null.
			this.accountId = currentCenter.getAccountId();
			this.appId = postData.get("appId");
			this.appSecuret = postData.get("appSecuret");
			this.user = postData.get("user");
			this.usertype = postData.get("usertype");
			this.password = postData.get("password");
			this.language = postData.get("language");
			this.ip = ip;
		}

		public boolean validate() {
			// accountId, appId, appSecuret and user are required; usertype, language and password
			// may be null.
			if (StringUtils.isBlank(this.accountId) || StringUtils.isBlank(this.appId)
					|| StringUtils.isBlank(this.appSecuret) || StringUtils.isBlank(this.user)) {
				return false;
			}
			return true;
		}

		private String getCachePrefix() {
			return "apisession_reusing_";
		}

		public String getCacheKey() {
			return getCachePrefix() + String.format("_%s_%s_%s_%s_%s_%s", ip, accountId, appId, user, usertype,
					language);
		}

	}
}
