/*
 * Decides whether a login request comes from a wxqyh app and, if so, resolves the caller to a
 * local user identity. isNeedHandle looks at apptype and entryRole. appAuthtication reads the
 * app's secret from bos_wxqy_config, trades it for an access token, turns the one-time code into a
 * user id and user details, and derives a user flag: a mobile number, an email, or the userid from
 * a bas_immapping row. Any KDException is written to the third-app log, and its message is put on
 * the unsuccessful result.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.service.ThirdAppService;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.log.ThirdAppLogInfo;
import kd.bos.login.utils.log.ThirdAppLogUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 微信企业号第三方授权处理类，继承第三方授权类ThirdAppAuthtication。
 * <p>
 * 获取微信企业号授权结果。
 */
public class WxqyhAuthtication extends ThirdAppAuthtication {

	private static Log logger = LogFactory.getLog(WxqyhAuthtication.class);

	/**
	 * Passed as the lifetime of the userid cache entries, in whatever unit
	 * CacheLoginData.setAttribute takes.
	 */
	private static final Integer QYWX_TIME_OUT = 120;

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
		String app_type = request.getParameter("apptype");
		if (StringUtils.isEmpty(app_type)) {
			return false;
		}
		String entryRole = request.getParameter("entryRole");
		// Because && binds tighter than ||, entryRole matters only for kingdee_sky. "WXQYH" passes
		// with any role, while "kingdee_sky" passes only with role "1" and exact case.
		return "wxqyh".equalsIgnoreCase(app_type) || "wxqyhxcx".equalsIgnoreCase(app_type)
				|| "kingdee_sky".equals(app_type) && "1".equals(entryRole);
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
		// The result starts out unsucceeded, so the early returns for a missing apptype or code
		// give failure with no error message.
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(false);
		String app_type = request.getParameter("apptype");
		if (StringUtils.isEmpty(app_type)) {
			return result;
		}
		String code = request.getParameter("code"); // code为空时直接返回。
		if (StringUtils.isEmpty(code)) {
			return result;
		}
		String corpId = request.getParameter("corpid");
		String agentId = request.getParameter("agentid");
		try {
			// The agent id is required even on the kingdee_sky path, but the corp id is never
			// checked here.
			if (StringUtils.isEmpty(agentId)) {
				throw new KDException(new ErrorCode("WxqyErrorMsg_4",
						WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_4")));
			}

			String entryRole = request.getParameter("entryRole");
			// This path hands the whole exchange to WxqyhUtils.appAuthtication and skips the
			// secret lookup and caching below. Only the app type is replaced, with one derived
			// from the entry role.
			if ("kingdee_sky".equals(app_type) && "1".equals(entryRole)) {
				result = WxqyhUtils.appAuthtication(request, currentCenter, code, corpId);
				String type = ThirdAppService
						.getThirdAppTypeByEntryRole(ThirdAppService.getThirdAppUserType(entryRole));
				result.setAppType(type);
				return result;
			}

			// getCorpSecret throws when no row matches or the row is disabled, so this check only
			// catches a blank stored secret.
			String corpSecret = StringUtils.getTrimedBlank(getCorpSecret(corpId, agentId));
			if (StringUtils.isEmpty(corpSecret)) {
				throw new KDException(new ErrorCode("WxqyErrorMsg_2",
						WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_2")));
			}
			corpSecret = corpSecret.trim();
			String accessToken = WxqyhUtils.getAccessTokenWithException(corpId, corpSecret, currentCenter);
			if (StringUtils.isEmpty(accessToken)) {
				throw new KDException(new ErrorCode("WxqyErrorMsg_5",
						WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_5")));
			}

			logger.info("wxqyh: code received");

			String userId = null;
			/** 用户身份ticket，用于获取用户信息 */
			String userTicket = null;
			Map<String, Object> wxUserByCode = null;
			// For wxqyh the code lookup map is kept so a user ticket can be read from it. For
			// wxqyhxcx only a userid comes back, so user details always come from
			// getUserInfoWithException.
			if ("wxqyh".equalsIgnoreCase(app_type)) {
				wxUserByCode = WxqyhUtils.getUserByCodeWithException(accessToken, code, currentCenter);
				userId = WxqyhUtils.getUserIdWithException(wxUserByCode);
			} else if ("wxqyhxcx".equalsIgnoreCase(app_type)) {
				userId = WxqyhUtils.getUserIdByMicroWxWithException(accessToken, code, currentCenter);
			}
			if (StringUtils.isEmpty(userId)) {
				logger.info("wxqyh：userId is null !");
				result.setErrorMessage("userId is null !");
				return result;
			}

			/** 如果wxUserByCode不为空，获取用户身份信息ticket */
			if (wxUserByCode != null && wxUserByCode.size() > 0) {
				userTicket = WxqyhUtils.getUserTicketWithException(wxUserByCode);
			}
			final HashMap<String, Object> userMap;
			/** 如果ticket不为空，通过用户身份信息ticket获取用户信息。 */
			if (StringUtils.isNotEmpty(userTicket)) {
				userMap = WxqyhUtils.getUserInfoByTicketWithException(accessToken, userTicket);
			} else {
				userMap = WxqyhUtils.getUserInfoWithException(accessToken, userId, currentCenter);
			}
			if (null == userMap) {
				throw new KDException(new ErrorCode("WxqyErrorMsg_7",
						WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_7")));
			}

			// errcode is compared as text, so a numeric 0 and "0" both pass, while a value such as
			// 40001 throws WxqyErrorMsg_20 with the whole map as JSON.
			if (userMap.get("errcode") != null && !"0".equals(userMap.get("errcode").toString())) {
				throw new KDException(new ErrorCode("WxqyErrorMsg_20",
						WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_20")), JSONUtils.toString(userMap));
			}
			String userFlag = "";
			Object mobile = userMap.get("mobile");
			Object qywxhUserid = userMap.get("userid"); // qywxh 的 openid
			String wxqyhMode = request.getParameter("wxqyhMode");

			// With no mobile but a userid, the user is matched through bas_immapping. Third-party
			// mode matches on encryopenid, and any other mode on openid, both limited to imtype 3.
			if (ObjectUtils.isEmpty(mobile) && !ObjectUtils.isEmpty(qywxhUserid)) {
				logger.info("mobile is null");
				DynamicObjectCollection imMapping;
				if ("thirdPartyMode".equals(wxqyhMode)) {
					/*
					 * 第三方托管模式：通过mapping的“encryopenid”匹配
					 */
					imMapping = QueryServiceHelper.query("bas_immapping", "id,userid,encryopenid,openid",
							new QFilter[] { new QFilter("encryopenid", "in", qywxhUserid),
									new QFilter("imtype", "=", 3) });
				} else {
					/*
					 * 其他模式：通过mapping的“openid”匹配
					 */
					imMapping = QueryServiceHelper.query("bas_immapping", "id,userid,encryopenid,openid",
							new QFilter[] { new QFilter("openid", "in", qywxhUserid),
									new QFilter("imtype", "=", 3) });
				}
				if (ObjectUtils.isEmpty(imMapping)) {// mapping中没有找到，先缓存企业微信的userid。
					if (!ObjectUtils.isEmpty(qywxhUserid)) {
						// The userid is cached under the code before the failure is thrown, so it
						// can still be read for this code within QYWX_TIME_OUT.
						CacheLoginData.setAttribute("kingdee_sky", code, qywxhUserid.toString(), QYWX_TIME_OUT);
					}
					throw new KDException(new ErrorCode("WxqyErrorMsg_8",
							WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_8")));
				} else {
					// Only the first mapping row counts. If its userid is empty, userFlag stays ""
					// and the WxqyErrorMsg_9 check below throws.
					Object id = imMapping.get(0).get("userid");
					if (!ObjectUtils.isEmpty(id)) {
						userFlag = id.toString();
						result.setUserType(UserType.USER_ID);
					}
				}
			} else {
				// Only the first character is tested. "1234" is taken as a mobile number, while
				// "+861234" falls through to the email lookup.
				Pattern pattern = Pattern.compile("^[0-9]");
				userFlag = StringUtils.getStringValue(mobile);
				result.setUserType(UserType.MOBILE_PHONE);
				Matcher matcher = pattern.matcher(userFlag);
				if (!matcher.find()) {
					userFlag = getEmailByUserInfo(userMap);
					result.setUserType(UserType.EMAIL);
				}
			}

			if (StringUtils.isEmpty(userFlag)) {
				throw new KDException(new ErrorCode("WxqyErrorMsg_9",
						WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_9")));
			}

			/** 获取成功之后，缓存企业微信的userid。 */
			if (!ObjectUtils.isEmpty(qywxhUserid)) {
				// The cache key is the pair "kingdee_sky" and the one-time code, for both this
				// path and the kingdee_sky path.
				CacheLoginData.setAttribute("kingdee_sky", code, qywxhUserid.toString(), QYWX_TIME_OUT);
			}
			result.setSucceed(true);
			// The raw parameter is stored, so it keeps the request's letter case.
			result.setAppType(request.getParameter("apptype"));
			result.setUserFlag(userFlag);

		} catch (KDException kde) {
			ErrorCode errorCode = kde.getErrorCode();
			// Only WxqyErrorMsg_17 gets the third log code "60020". The resource id is logged only
			// when WxqyErrorMsg has a message for it.
			String resourceId = errorCode != null ? errorCode.getCode() : "";
			String thirdLogCode = "";
			if ("WxqyErrorMsg_17".equals(resourceId)) {
				thirdLogCode = "60020";
			}
			boolean codeExist = StringUtils.isNotEmpty(WxqyErrorMsg.getCodeMsg(resourceId));
			ThirdAppLogInfo thirdAppLogInfo = ThirdAppLogUtils.wrapThirdAppLogInfo(kde, request, codeExist);
			thirdAppLogInfo.setErrorcode(thirdLogCode);
			thirdAppLogInfo.setThirdType(3L);
			thirdAppLogInfo.setCorpid(corpId);
			thirdAppLogInfo.setAgentid(agentId);
			if (codeExist) {
				thirdAppLogInfo.setResourceId(resourceId);
			}
			ThirdAppLogUtils.addLog(thirdAppLogInfo);

			result.setErrorMessage(kde.getMessage());
		} catch (Exception e) {
			// Other failures are only logged and their message copied onto the result, so they
			// never reach the third-app log.
			logger.info("appAuthtication error", e);
			result.setErrorMessage(e.getMessage());
		}

		return result;
	}

	/**
	 * email takes precedence over biz_mail. Null is returned when neither is present, which ends
	 * in WxqyErrorMsg_9 in appAuthtication.
	 */
	private String getEmailByUserInfo(HashMap<String, Object> userMap) {
		if (null != userMap.get("email"))
			return userMap.get("email").toString();
		if (null != userMap.get("biz_mail"))
			return userMap.get("biz_mail").toString();
		return null;
	}

	/**
	 * 获取对应企业微信应用的corpSecret
	 * <p/>
	 * 多企业、多应用支持
	 */
	private String getCorpSecret(String corpId, String agentId) {
		// Only the first row matching corp id and agent id is used. A disabled row throws
		// WxqyErrorMsg_22 and a missing row throws WxqyErrorMsg_21, and the secret is decoded only
		// when Encrypters reports it as encrypted.
		DynamicObjectCollection load = QueryServiceHelper.query("bos_wxqy_config", "corpsecret, enable",
				new QFilter[] { new QFilter("corpid", "=", corpId), new QFilter("agentid", "=", agentId) });
		if (null != load && load.size() > 0) {
			DynamicObject dynamicObject = load.get(0);
			boolean enable = dynamicObject.getBoolean("enable");
			if (!enable) {
				throw new KDException(new ErrorCode("WxqyErrorMsg_22",
						WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_22")));
			}
			String corpsecret = dynamicObject.getString("corpsecret");
			if (Encrypters.isEncrypted(corpsecret)) {
				corpsecret = Encrypters.decode(corpsecret);
			}
			return corpsecret;
		} else {
			throw new KDException(new ErrorCode("WxqyErrorMsg_21",
					WxqyErrorMsg.getCodeMsg("WxqyErrorMsg_21")));
		}
	}

}
