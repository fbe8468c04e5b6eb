/*
 * Implements login-side user services on top of the bos_user entity, sessions, a shared parameter
 * cache and the login data cache. Password reset and activation each load one user by id,
 * overwrite a few fields and save it back. They return false when the DTO, its user id or the
 * record is missing. The two secure-URL builders append a random kd_auth_code query parameter to a
 * URL and store that code's data in CacheLoginData, with a lifetime in seconds. checkWhitelistUrl
 * matches a URL's host part against the local domain and a semicolon-separated trust list, and
 * authByPwd chooses LDAP or self-created account authentication and reports the result in a map.
 */
package kd.bos.login.service.impl;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.ILoginUserService;
import kd.bos.login.service.dto.AppType;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.login.service.dto.LoginUserDTO;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.impl.LdapLoginAuth;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.bos.util.DisCardUtil;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户操作相关实现类，包括：重置用户密码、用户授权企业云、生成安全URL连接等功能
 */
public class LoginUserServiceImpl implements ILoginUserService {

	private static final String BOS_USER = "bos_user";
	/**
	 * Also used as a substring test, so a URL that already carries accountId= does not get a
	 * second one.
	 */
	private static final String ACCOUNT_ID_PARAM = "accountId=";
	private static Log logger = LogFactory.getLog(LoginUserServiceImpl.class);
	private static List<Long> ADMINLIST = Arrays.asList(1L, 2L, 3L, 10L);

	/**
	 * 重置用户密码，初始密码或者找回密码使用
	 * 
	 * @param loginUserDTO 用户参数，usedId/password必填， passwordHis按需填写
	 * @return 用户重置密码成功返回true，否则返回false
	 */
	@Override
	public boolean resetUserPassword(LoginUserDTO loginUserDTO) {
		// An empty DTO or user id returns before any load, so nothing is saved.
		if (ObjectUtils.isEmpty(loginUserDTO) || ObjectUtils.isEmpty(loginUserDTO.getUserId())) {
			return false;
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle(loginUserDTO.getUserId(), BOS_USER);
		if (ObjectUtils.isEmpty(user)) {
			return false;
		}

		user.set("password", loginUserDTO.getPassword());
		// The effective date is set to the current time on every reset.
		user.set("psweffectivedate", new Timestamp(new Date().getTime()));
		// History is overwritten only when a non-blank value is given; a blank value keeps the
		// stored history.
		if (StringUtils.isNotBlank(loginUserDTO.getPasswordHis())) {
			user.set("pswhisstr", loginUserDTO.getPasswordHis());
		}
		// Resetting also unlocks the account and clears the error counter, so a user locked by
		// failed attempts can log in with the new password.
		user.set("islocked", "0");
		user.set("errcount", 0);

		// True is returned once save returns; a save that throws propagates to the caller.
		SaveServiceHelper.save(new DynamicObject[] { user });
		return true;
	}

	/**
	 * 用户授权企业云，换身份使用
	 * 
	 * @param currentCenter 当前帐套关联的用户中心实例
	 * @param loginUserDTO  用户参数，userId/uid必填
	 * @return 用户授权成功返回true，否则返回false
	 */
	@Override
	public boolean activeUser(Account currentCenter, LoginUserDTO loginUserDTO) {
		if (ObjectUtils.isEmpty(loginUserDTO) || ObjectUtils.isEmpty(loginUserDTO.getUserId())) {
			return false;
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle(loginUserDTO.getUserId(), BOS_USER);
		// 用户数据不存在
		if (ObjectUtils.isEmpty(user)) {
			return false;
		}
		// The uid is copied as given, since only userId is checked above.
		user.set("fuid", loginUserDTO.getUid());
		user.set("isactived", "1");
		SaveServiceHelper.save(new DynamicObject[] { user });
		return true;
	}

	/**
	 * 从Session中获取应用类型
	 *
	 * @param sessionId
	 * @return appType 应用类型
	 */
	@Override
	public AppType getAppTypeFromSession(String sessionId) {
		// 通过sessionId获取Session实例
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
		String appType = sessionDAO.getAttribute("apptype");
		return AppType.fromTypeName(appType);
	}

	/**
	 * 单点登录等检查是否属于白名单系统
	 * 
	 * @param url
	 * @return
	 */

	@Override
	public boolean checkWhitelistUrl(String url) {
		// Any exception, for example a null url failing at startsWith, is discarded and yields
		// false.
		try {
			// 先与本地域名上下文URL比较
			String localUrl = UrlService.getDomainContextUrl();
			if (url.startsWith(localUrl)) {
				return true;
			}
			// 获取白名单信息
			Map<String, Object> securityParam = ((IParameterReaderService) ServiceSvcFactory.getService(IParameterReaderService.class))
					.loadPublicParameterFromCache("bos_filesecurityparam");

			// A missing map, an empty map or a missing whitelist key all mean no trust list, so
			// any non-local URL is rejected.
			if (securityParam == null || securityParam.size() <= 0
					|| securityParam.get("bos_svc_trust_whitelist") == null) {
				return false;
			}

			String[] trustWhitelist = securityParam.get("bos_svc_trust_whitelist").toString().split(";");
			String prefixUrl = getPreFixUrl(url);
			for (String trustUrl : trustWhitelist) {
				if (prefixUrl != null && trustUrl != null && prefixUrl.equals(trustUrl)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			DisCardUtil.discard();
			return false;
		}

	}

	/**
	 * 截取URL到第一个"/"前面部分，例如： "http://127.0.0.1:8080/k3cloud_dev" -> "127.0.0.1:8080";
	 * "http://127.0.0.1:8080" -> "127.0.0.1:8080"
	 * 
	 * @param url
	 * @return
	 */
	private String getPreFixUrl(String url) {
		String prefix = "https://";
		int length = 0;

		if (url.toLowerCase(Locale.ENGLISH).trim().startsWith(prefix)) {
			length = prefix.length();
		} else {
			prefix = "http://";
			if (url.toLowerCase(Locale.ENGLISH).trim().startsWith(prefix)) {
				length = prefix.length();
			}
		}
		if (length > 0) {
			String withoutScheme = url.substring(length);
			String[] parts = withoutScheme.split("/");
			return (parts != null && parts.length > 0) ? parts[0] : url;
		}
		return url;
	}

	/**
	 * 生成带kd_auth_code的URL
	 *
	 * @param url        需要访问的链接
	 * @param paramName  URL后面的参数名
	 * @param paramValue URL后面的参数的值
	 * @return 返回安全URL的字符串
	 */
	@Override
	public String buildSecureGuestUrl(String url, String paramName, String paramValue) {
		// Packs the three values into a parameter object and delegates to the overload that builds
		// and caches the code.
		BuildSecureUrlParam params = new BuildSecureUrlParam();
		params.setUrl(url);
		params.setParamName(paramName);
		params.setParamValue(paramValue);
		return this.buildSecureGuestUrl(params);

	}

	/**
	 * 生成带kd_auth_code的URL
	 *
	 *
	 * @param params BuildSecureUrlParam实例，包含需要访问的链接、URL后面的参数名、URL后面的参数的值、URL连接可访问的次数、超时时间
	 * @return 返回带kd_auth_code的URL字串
	 */
	@Override
	public String buildSecureGuestUrl(BuildSecureUrlParam params) {
		// The guest_ prefix sets these codes apart from the unprefixed codes made by
		// buildSecureAccessUrl.
		final String code = "guest_" + kd.bos.util.StringUtils.randomWord(32);
		final String url = params.getUrl();
		if (StringUtils.isBlank(url)) {
			return url;
		}
		StringBuilder addition = new StringBuilder();

		// The separator from RevProxyUtil goes between the URL and kd_auth_code, giving url +
		// separator + "kd_auth_code=guest_…".
		addition.append(url).append(RevProxyUtil.getHttpParamCollectFlag(url));
		addition.append("kd_auth_code").append("=").append(code);
		if (StringUtils.isNotEmpty(url) && !url.trim().contains(ACCOUNT_ID_PARAM)) {
			// Adds the current request's account id, so the resulting link carries the account it
			// was issued for.
			addition.append("&").append(ACCOUNT_ID_PARAM).append(RequestContext.get().getAccountId());
		}
		Map<String, String> map = new HashMap<>(8);
		map.put("paramName", params.getParamName());
		map.put("paramValue", params.getParamValue());
		// Every value is stored as a string, so whatever reads the map must parse allowUseTimes
		// and expireTimeStamp.
		map.put("allowUseTimes", params.getAllowUseTimes() + "");

		long currentTimestamp = System.currentTimeMillis();
		// Expire time is in seconds and is also the cache lifetime, so the entry and its timestamp
		// lapse together.
		long futureTimestamp = currentTimestamp + params.getExpireTime() * 1000;
		map.put("expireTimeStamp", futureTimestamp + "");
		// Stored under the code as key inside the "kd_auth_code_map" group, which a lookup must
		// use with the same code.
		CacheLoginData.setAttributes("kd_auth_code_map", code, map, params.getExpireTime().intValue());
		return addition.toString();
	}

	/**
	 * 生成带kd_auth_code的URL，访问这个授权码有时间限制但无数量限制
	 * 
	 * @param params BuildSecureUrlParam实例，包含需要访问的链接、URL后面的参数名、URL后面的参数的值、有效时间(单位秒)
	 */
	@Override
	public String buildSecureAccessUrl(BuildSecureUrlParam params) {
		// 根据url、参数名、当前sessionID和失效时间设置授权码
		final String code = kd.bos.util.StringUtils.randomWord(32);
		// Unlike the guest code, no use count or expiry timestamp is stored; only the cache
		// lifetime limits the code.
		final String url = params.getUrl();
		if (StringUtils.isBlank(url)) {
			return url;
		}
		// 拼url
		StringBuilder addition = new StringBuilder();
		addition.append(url).append(RevProxyUtil.getHttpParamCollectFlag(url));
		addition.append("kd_auth_code").append("=").append(code);

		Map<String, String> map = new HashMap<>(8);
		map.put("url", params.getUrl());
		map.put("paramName", params.getParamName());
		map.put("paramValue", params.getParamValue());
		// Records the issuing global session id, so the code can be tied to the session that
		// created it; RequestContext.get() must be set.
		map.put("sessionId", RequestContext.get().getGlobalSessionId());
		CacheLoginData.setAttributes("kd_auth_access_code", code, map,
				params.getExpireTime().intValue());

		return addition.toString();
	}

	@Override
	public int getYdayOnlineUserNum() {
		try {
			// The filters cover yesterday's calendar day: logintime >= yesterday and < today.
			LocalDate localDate = LocalDate.now();
			LocalDate yesterday = localDate.minusDays(1);
			QFilter qFilter[] = { new QFilter("logintime", "<", localDate),
					new QFilter("logintime", ">=", yesterday) };
			// Counts distinct userid values, so a user with several sessions that day counts once.
			return ORM.create().count("getYdayOnlineUserNum", "bos_smc_onlinesession_his", "userid", qFilter,
					WithDistinctable.get());
		} catch (Exception e) {
			logger.info("LoginUserServiceImpl#getYdayOnlineUserNum", e);
			// -1 lets callers tell a failed count apart from zero users.
			return -1;
		}
	}

	@Override
	public Map<String, Object> authByPwd(Long userId, String userName, String userPassword) {
		// success is preset to false, so every failure path only needs to add a message.
		Map<String, Object> result = new HashMap<>(8);
		result.put("success", false);
		String message = "";
		try {
			UserAccount user = new UserAccount(userName, userPassword);
			// 当前帐套关联的用户中心实例
			Account currentCenter = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(),
					RequestContext.get().getTenantId());
			// 超级管理员或后台设置不支持LDAP的不需要查询，都使用自建账号认证
			if (!(AdminUtils.getAdminList().contains(userName)) && LoginUtils.isSupportLDAP(currentCenter)) {
				// 需要校验用户类型时，仅职员类型用户走LDAP认证
				boolean needCheckUserType = LoginUtils.needCheckUserType(currentCenter);
				// LDAP is used only for users outside the admin list on a center that supports
				// LDAP; when a user-type check is required, only clerks take it, and everyone else
				// falls through to self-created authentication.
				if (!needCheckUserType
						|| LoginUtils.isClerk(LoginUserService.checkUserType(currentCenter, userId))) {
					LdapLoginAuth ldapLoginAuth = new LdapLoginAuth();
					UserAuthResult uar = ldapLoginAuth.userAuthrize(user, currentCenter);
					if (uar != null && uar.isSucess()) {
						result.put("success", true);
					} else {
						message = uar.getErrDesc();
						result.put("message", message);
					}
					// The LDAP result is returned directly; a failed LDAP check does not fall back
					// to self-created authentication.
					return result;
				}
			}
			// Reached by admins, centers without LDAP support and non-clerk users when the type
			// check applies.
			SelfCreateAuth selfCreateAuthStrategy = new SelfCreateAuth();
			UserAuthResult uar = selfCreateAuthStrategy.userAuthrize(user, currentCenter);
			if (uar != null && uar.isSucess()) {
				result.put("success", true);
			} else {
				message = uar.getErrDesc();
				result.put("message", message);
			}
			return result;
		} catch (Exception e) {
			// Exceptions, for example from the account lookup, are reported as the message with
			// success still false.
			message = e.getMessage();
			result.put("message", message);
			return result;
		}
	}

}
