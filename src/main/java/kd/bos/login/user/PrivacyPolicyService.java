/*
 * Records and checks a login user's acceptance of two documents from bos_privacy_policy: type "1"
 * (the user agreement, per the code's own comments) and type "2" (the privacy policy).
 * getPrivacyPolicyResult picks the active document for a language, and getLatestUserPrivacy looks
 * for the user's acceptance rows in bos_user_privacy_record. checkNeedSignPrivacy combines the two
 * to tell the login page whether to show a signing prompt, and caches the login details for the
 * follow-up request. signPrivacyPolicy and reSignPrivacyPolicy save new acceptance rows built by
 * wrapData, then pass the same documents to synToResourceCloud, which posts them to a remote
 * service on a pool thread. The tenant is read from RequestContext.get(), so it must be set for
 * the current request.
 */
package kd.bos.login.user;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.emun.TipTypeEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.app.sky.SkyUtils;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.account.LoginAccount;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * All members are static and no instance state is kept, so the methods can be called from any
 * login request thread.
 */
public class PrivacyPolicyService {

	/**
	 * Key in the map returned by checkNeedSignPrivacy; the value "0" means no signing prompt is
	 * needed.
	 */
	private static final String ERRORCODE = "errorcode";
	/**
	 * Entity holding one row per accepted document per user; wrapData builds the rows and
	 * getLatestUserPrivacy reads them.
	 */
	private static final String ENTITY_USER_PRIVACY_RECORD = "bos_user_privacy_record";
	private static final String PROPERTY_FID = "id";
	private static final String PROPERTY_USER = "userid";
	private static final String PROPERTY_PRIVACYPOLICYID = "privacypolicyid";
	private static final String PROPERTY_OPTIME = "optime";
	private static final String PROPERTY_CLIENTTYPE = "clienttype";
	private static final String PROPERTY_COUNTRY = "country";
	private static final String PROPERTY_LOCALEID = "localeid";
	private static final String PROPERTY_OPTYPE = "optype";

	// 验证信息存放缓存Key
	public static final String PRIVACY_POLICY_KEY = "privacy_policy";
	// 验证码过期时间
	private static final Integer PRIVACY_POLICY_KEY_EXPIRE_TIME = 30;
	/**
	 * wrapData sets this same field name with a literal "1" rather than through this constant.
	 */
	public static final String PROPERTY_SYNSTATUS = "synstatus";
	private static Log log = LogFactory.getLog(PrivacyPolicyService.class);

	/**
	 * 签署隐私政策
	 */
	public static void signPrivacyPolicy(HttpServletRequest servletRequest, String userId) {
		try {
			// When the feature is off, nothing is saved or synced; reSignPrivacyPolicy does not
			// check this switch.
			if (enablePrivacy()) {
				LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
				Account currentCenter = loginAccount.getAccount();
				// 当前语言
				Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
				List<DynamicObject> userPrivacyList = new ArrayList<>(2);
				// 获取用户协议
				Map<String, Object> userAgreementResult = getPrivacyPolicyResult("1", lang.name(), currentCenter);
				// A document counts only when the lookup produced an id; a map with fields but no
				// id means no row passed the language rules.
				if (userAgreementResult.size() > 0 && userAgreementResult.get("id") != null) {
					// 封装用户协议数据
					userPrivacyList.add(wrapData(servletRequest, userId, (Long) userAgreementResult.get("id")));
				}
				// 获取隐私政策
				Map<String, Object> privacyResult = getPrivacyPolicyResult("2", lang.name(), currentCenter);
				if (privacyResult.size() > 0 && privacyResult.get("id") != null) {
					// 封装隐私政策数据
					userPrivacyList.add(wrapData(servletRequest, userId, (Long) privacyResult.get("id")));
				}
				// Rows are saved whenever a document exists, without checking for an earlier
				// acceptance, so repeated calls add further rows.
				if (userPrivacyList.size() > 0) {
					SaveServiceHelper.save(userPrivacyList.toArray(new DynamicObject[userPrivacyList.size()]));

					// The result maps of the documents found are queued for sync, privacy policy
					// first, and each is tagged with the user and the accept flag; wrapBodyData
					// later adds tenant fields to these same maps.
					List<Map<String, Object>> synList = new ArrayList<>(2);
					privacyResult.put("opFlag", "1");
					privacyResult.put("userId", userId);
					if (privacyResult.get("id") != null) {
						synList.add(privacyResult);
					}
					userAgreementResult.put("opFlag", "1");
					userAgreementResult.put("userId", userId);
					if (userAgreementResult.get("id") != null) {
						synList.add(userAgreementResult);
					}

					// 同步隐私政策到账号中心
					PrivacyPolicyService.synToResourceCloud(synList);
				}
			}
		} catch (Exception e) {
			// Any failure, including a non-numeric userId in wrapData, is only logged, so login
			// continues without a saved record.
			log.info(e.toString());
		}
	}

	/**
	 * 封装保存数据
	 */
	private static DynamicObject wrapData(HttpServletRequest servletRequest, String userId, Long privacyPolicyId) {
		// Builds an unsaved acceptance row that the caller must save; userId must parse as a long,
		// or NumberFormatException reaches the caller's catch.
		DynamicObject userPrivacy = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_PRIVACY_RECORD);
		userPrivacy.set(PROPERTY_USER, Long.parseLong(userId));
		// 当前时间
		userPrivacy.set(PROPERTY_OPTIME, new Date());
		userPrivacy.set(PROPERTY_PRIVACYPOLICYID, privacyPolicyId);
		// 客户端类型
		userPrivacy.set(PROPERTY_CLIENTTYPE, AgentUtil.getLoginClientEnumType(servletRequest));
		userPrivacy.set(PROPERTY_LOCALEID, LoginLangUtils.getLoginLanguage(servletRequest).name());
		// getLatestUserPrivacy filters on opflag "1", so rows built here are the ones it later
		// finds as accepted.
		userPrivacy.set("opflag", "1");
		userPrivacy.set("synstatus", "1");
		return userPrivacy;
	}

	/**
	 * 获取最新的隐私政策或用户协议链接ID
	 */
	@Deprecated
	private static Long getPrivacyPolicy(String type, String language) {
		return null;
	}

	/**
	 * 是否启用隐私政策设置
	 */
	public static boolean enablePrivacy() {
		// An explicit "false" in the tenant property disables the feature. An empty value falls
		// back to LicenseServiceHelper.getPubTenantType(), and any other value enables it. For
		// example, an empty property with tenant type "false" gives false, while a property of
		// "true" gives true without consulting the license.
		String enable = SystemPropertyUtils.getProptyByTenant("kingdeeprivacy_enable", RequestContext.get().getTenantId());
		if (StringUtils.isEmpty(enable)) {
			String type = LicenseServiceHelper.getPubTenantType();
			if (StringUtils.isEmpty(type) || "false".equals(type)) {
				return false;
			}
		}
		// 如果手动关闭，直接返回false
		if ("false".equals(enable)) {
			return Boolean.parseBoolean(enable);
		}
		return true;
	}

	/**
	 * 获取用户id对应最新的隐私政策签署记录
	 */
	private static List<Map<String, Object>> getLatestUserPrivacy(Long userId, Long privacyId, String version) {
		// Returns maps holding privacypolicyid and opflag, newest optime first, and callers only
		// test whether the list is empty. An empty list, which is also returned when the query
		// throws, means the user has not accepted that document version.
		List<Map<String, Object>> privacyPolicyIdList = new ArrayList<>(8);
		try {
			List<QFilter> qFilterList = new ArrayList<>(8);
			qFilterList.add(new QFilter(PROPERTY_USER + "." + PROPERTY_FID, "=", userId));
			qFilterList.add(new QFilter("opflag", "=", "1"));
			// A null id or a blank version drops that condition, widening the match to any
			// accepted document of the user.
			if (privacyId != null) {
				qFilterList.add(new QFilter(PROPERTY_PRIVACYPOLICYID + "." + PROPERTY_FID, "=", privacyId));
			}
			if (StringUtils.isNotBlank(version)) {
				qFilterList.add(new QFilter(PROPERTY_PRIVACYPOLICYID + "." + "version", "=", version));
			}
			DynamicObjectCollection privacyArray = QueryServiceHelper.query(ENTITY_USER_PRIVACY_RECORD, "id,privacypolicyid.id,opflag",
					qFilterList.toArray(new QFilter[qFilterList.size()]), PROPERTY_OPTIME + " desc");
			for (DynamicObject data : privacyArray) {
				Map<String, Object> map = new HashMap<>(8);
				map.put(PROPERTY_PRIVACYPOLICYID, data.getLong(PROPERTY_PRIVACYPOLICYID + "." + PROPERTY_FID));
				map.put("opflag", data.get("opflag"));
				privacyPolicyIdList.add(map);
			}
		} catch (Exception e) {
			log.info(e.toString());
		}
		return privacyPolicyIdList;
	}

	/**
	 * 检查用户是否需要签署隐私政策
	 */
	public static Map<String, Object> checkNeedSignPrivacy(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			Account currentCenter, String userId, Lang lang, UserAuthResult uar, String randomCode) {
		// errorcode stays "0" unless at least one document lacks an acceptance row; in that case
		// it holds the SIGNPRIVACY code.
		Map<String, Object> result = new HashMap<>(8);
		result.put(ERRORCODE, "0");
		if (enablePrivacy() && StringUtils.isNotEmpty(userId)) {
			// Documents are looked up in the thread's login language, while the iframe page below
			// is chosen from the lang parameter.
			Map<String, Object> privacyPolicyResult = getPrivacyPolicyResult("1", LoginLangUtils.getLang().name(), currentCenter);
			List<Map<String, Object>> privacyRecordList = new ArrayList<>(8);
			if (!privacyPolicyResult.isEmpty() && privacyPolicyResult.get("id") != null) {
				String version = privacyPolicyResult.get("version") != null ? privacyPolicyResult.get("version").toString() : "";
				// 检查是否已签署隐私政策
				privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) privacyPolicyResult.get("id"), version);
				if (privacyRecordList.size() <= 0) {
					result.put("contentInnerHTML", privacyPolicyResult);
					result.put(ERRORCODE, TipTypeEnum.SIGNPRIVACY.getCode());
				}
			}
			privacyPolicyResult = getPrivacyPolicyResult("2", LoginLangUtils.getLang().name(), currentCenter);
			if (!privacyPolicyResult.isEmpty() && privacyPolicyResult.get("id") != null) {
				String version = privacyPolicyResult.get("version") != null ? privacyPolicyResult.get("version").toString() : "";
				// 检查是否已签署隐私政策
				privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) privacyPolicyResult.get("id"), version);
				if (privacyRecordList.size() <= 0) {
					// When both documents are unsigned, this overwrites contentInnerHTML, so the
					// prompt carries the type "2" document.
					result.put("contentInnerHTML", privacyPolicyResult);
					result.put(ERRORCODE, TipTypeEnum.SIGNPRIVACY.getCode());
				}
			}
			// The login details are cached whenever the feature is on and userId is present, even
			// if nothing needs signing. The value is the comma-joined user name, user, user type,
			// userId and random code, stored under accountId-userName with the expiry constant,
			// for the follow-up request to read back.
			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			CacheLoginData.setAttribute(PRIVACY_POLICY_KEY, currentCenter.getAccountId() + "-" + userName,
					userName + "," + uar.getUser() + "," + uar.getUserType().toString() + "," + userId + "," + randomCode,
					PRIVACY_POLICY_KEY_EXPIRE_TIME.intValue());
			result.put("randomCode", randomCode);
			// Only zh_CN gets the Chinese page. Every other language gets the English page, which
			// is replaced by the global-deploy page when the system environment is "2" and the
			// tenant is globally deployed.
			if (lang.name().equals("zh_CN")) {
				result.put("iframeUrl", "kingdee/svc/privacyPolicy/document.html");
			} else {
				result.put("iframeUrl", "kingdee/svc/privacyPolicy/documentEnUs.html");
				// 海外环境
				if ("2".equals(SkyUtils.getSystemEnv())
						&& GlobalDeployUtils.isGlobalDeploy(RevProxyUtil.getTenantCode(servletRequest))) {
					// 全球部署海外环境
					result.put("iframeUrl", "kingdee/svc/privacyPolicy/documentGlobalDeploy.html");
				}
			}
		}
		return result;
	}

	/**
	 * 重新签署隐私政策
	 */
	public static void reSignPrivacyPolicy(HttpServletRequest servletRequest, String userId) {
		try {
			// Runs without the enablePrivacy check, and adds a record only for documents that have
			// no acceptance row for the current id and version.
			LoginAccount loginAccount = LoginAccountFactory.createInstanceByHttpRequest(servletRequest, Optional.empty());
			Account currentCenter = loginAccount.getAccount();
			List<DynamicObject> userPrivacyList = new ArrayList<>(2);
			List<Map<String, Object>> synList = new ArrayList<>(2);
			// 检查是否已签署隐私政策
			Map<String, Object> privacyPolicyResult = getPrivacyPolicyResult("1", LoginLangUtils.getLang().name(), currentCenter);

			// The user's name is loaded so that it can be sent in the sync payload, but only as a
			// SHA-256 hash.
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(userId)), "bos_user");
			Object name = user.getString("name");
			String trueName = "";
			if (!ObjectUtils.isEmpty(name)) {
				trueName = name.toString();
			}

			List<Map<String, Object>> privacyRecordList = new ArrayList<>(8);
			if (!privacyPolicyResult.isEmpty() && privacyPolicyResult.get("id") != null) {
				String version = privacyPolicyResult.get("version") != null ? privacyPolicyResult.get("version").toString() : "";
				// 检查是否已签署隐私政策
				privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) privacyPolicyResult.get("id"), version);
				if (privacyRecordList.size() <= 0) {
					DynamicObject userPrivacy = wrapData(servletRequest, userId, (Long) privacyPolicyResult.get("id"));
					userPrivacyList.add(userPrivacy);

					privacyPolicyResult.put("userId", userId);
					privacyPolicyResult.put("opFlag", "1");
					// trueName and signature are uppercase SHA-256 hex strings; signature hashes
					// userId followed by a fixed suffix.
					privacyPolicyResult.put("trueName", getSHA256Hash(trueName));
					privacyPolicyResult.put("signature", getSHA256Hash(userId + "<SIGNATURE_SALT>"));
					synList.add(privacyPolicyResult);
				}
			}
			Map<String, Object> policyResult = getPrivacyPolicyResult("2", LoginLangUtils.getLang().name(), currentCenter);
			if (!policyResult.isEmpty() && policyResult.get("id") != null) {
				String version = policyResult.get("version") != null ? policyResult.get("version").toString() : "";
				// 检查是否已签署隐私政策
				privacyRecordList = getLatestUserPrivacy(Long.parseLong(userId), (Long) policyResult.get("id"), version);
				if (privacyRecordList.size() <= 0) {
					DynamicObject userPrivacy = wrapData(servletRequest, userId, (Long) policyResult.get("id"));
					userPrivacyList.add(userPrivacy);
					policyResult.put("userId", userId);
					policyResult.put("opFlag", "1");
					policyResult.put("trueName", getSHA256Hash(trueName));
					policyResult.put("signature", getSHA256Hash(userId + "<SIGNATURE_SALT>"));
					synList.add(policyResult);
				}
			}
			// Saving and syncing happen only when at least one document was unsigned, and synList
			// then holds exactly the documents added to userPrivacyList.
			if (!CollectionUtils.isEmpty(userPrivacyList)) {
				SaveServiceHelper.save(userPrivacyList.toArray(new DynamicObject[userPrivacyList.size()]));
				// 同步隐私政策到账号中心
				PrivacyPolicyService.synToResourceCloud(synList);
			}
		} catch (Exception e) {
			log.info(e.toString());
		}
	}

	/**
	 * 获取最新隐私政策数据
	 */
	private static Map<String, Object> getPrivacyPolicyResult(String type, String language, Account currentCenter) {
		// Returns an empty map on error. Otherwise type, version, language, country and content
		// describe the chosen row, and id is set only if that row's locale matched.
		Map<String, Object> result = new HashMap<>(8);
		try {
			Lang lang = LanguageService.getDefaultLang(currentCenter);
			List<QFilter> qFilterList = new ArrayList<>(8);
			qFilterList.add(new QFilter("type", "=", type));
			qFilterList.add(new QFilter("status", "=", "1"));
			//如果同份文档的多语言未维护，返回中文版
			qFilterList.add((new QFilter("locale.number", "in",
					new String[] { language, lang.name(), "zh_CN" })).or(new QFilter("locale", "=", 0)));

			// Global deployments add a second locale condition that lists en_US and en in place of
			// zh_CN.
			if (GlobalDeployUtils.isGlobalDeploy(currentCenter.getTenantId())) {// 全球部署取海外版隐私政策
				qFilterList.add((new QFilter("locale.number", "in",
						new String[] { language, lang.name(), "en_US", "en" })).or(new QFilter("locale", "=", 0)));
			}

			DynamicObjectCollection privacyPolicyArray = QueryServiceHelper.query("bos_privacy_policy",
					"id,locale.number,country.number,content_tag,type,version",
					qFilterList.toArray(new QFilter[qFilterList.size()]));
			for (DynamicObject dynamicObject : privacyPolicyArray) {
				String localeNumber = dynamicObject.getString("locale.number");
				// The first row in the requested language wins and stops the loop, and until an id
				// is set each row refills the fields. Example with language en_US and default
				// zh_CN: a zh_CN row sets the fields and id, then a later en_US row overwrites
				// them and breaks. If the en_US row comes first, it is taken at once.
				if (language.equals(localeNumber) || result.get("id") == null) {
					result.put("type", type);
					result.put("version", dynamicObject.getString("version"));
					result.put("language", localeNumber);
					String countryNumber = dynamicObject.getString("country.number");
					result.put("country", countryNumber);
					result.put("content", dynamicObject.getString("content_tag"));
					if (language.equals(localeNumber)) {
						result.put("id", dynamicObject.getLong("id"));
						break;
					}
					// 用默认语言
					if (lang != null && lang.name().equals(localeNumber)) {
						result.put("id", dynamicObject.getLong("id"));
					}
					// 未指定语言的通用版本
					if (StringUtils.isEmpty(localeNumber)) {
						result.put("id", dynamicObject.getLong("id"));
					}
				}
			}
		} catch (Exception e) {
			log.info(e.toString());
		}
		return result;
	}

	// 同步隐私政策到云资源中心
	private static void synToResourceCloud(List<Map<String, Object>> synList) {
		// Sync runs on a pool thread that carries the current RequestContext, so the login request
		// does not wait for it and sync failures never reach the caller.
		SvcThreadPools.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Each map is posted separately, and any exception ends the loop, leaving the
					// later entries unsent.
					for (Map<String, Object> map : synList) {
						String url = DefaultParameterService.getDefaultValueByKey("privacy_policy_url")
								+ "/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/savePrivacyPolicyRecord";
						Map<String, String> header = new HashMap<>(2);
						Map<String, Object> body = wrapBodyData(map);
						String data = HttpClientUtils.postAppJson(url, header, body);
						if (org.apache.commons.lang3.StringUtils.isNotBlank(data)) {
							Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(data, HashMap.class);
							if (result != null) {
								// A response whose status is not "true" is only logged; nothing is
								// retried and the saved rows are left unchanged.
								if (!"true".equals(String.valueOf(result.get("status")))) {
									log.info(data);
								}
							}
						}
					}
				} catch (Exception e) {
					log.info(e.toString());
				}
			}
		}, SvcTaskType.PORTAL_COMMON_TASK, RequestContext.get());
	}

	/**
	 * Adds tenantId and productVersion to the passed map itself, then nests that map under
	 * privacyPolicyRecordDto.
	 */
	private static Map<String, Object> wrapBodyData(Map<String, Object> map) throws IOException {
		Map<String, Object> body = new HashMap<>(2);
		map.put("tenantId", RequestContext.get().getTenantId());
		map.put("productVersion", "7.0.1");
		body.put("privacyPolicyRecordDto", map);
		return body;
	}

	// 返回表示数据的SHA-256哈希值的字符串
	private static String getSHA256Hash(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] messageDigest = md.digest(data.getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte b : messageDigest) {
				hexString.append(String.format("%02X", b));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			DisCardUtil.discard();
			return "";
		}
	}
}
