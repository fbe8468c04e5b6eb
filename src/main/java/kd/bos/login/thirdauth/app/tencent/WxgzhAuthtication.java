/*
 * Authenticates a login whose "state" parameter starts with "wxgzh" by turning the callback "code"
 * into an openid and mapping that openid to a local user's phone number. `isNeedHandle` acts as
 * the gate, and `appAuthtication` relies on "state" being present. The openid comes from
 * `CacheLoginData` under either key (keyed by code, one hour) or from
 * `WxgzhUtils.getAccess_token`. `appAuthtication` then queries t_bas_immapping with FIMTypeID 1
 * and t_sec_user on one connection. A success reports the phone as a MOBILE_PHONE user flag.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class WxgzhAuthtication extends ThirdAppAuthtication
{
	private static final String WXGZH_OPENID = "wxgzh_openid";

	private static Log logger = LogFactory.getLog(WxgzhAuthtication.class);

	/**
	 * The state is split on this literal, for example "wxgzh_split_A_split_S" gives ["wxgzh", "A",
	 * "S"]: app type, appid and an optional secret.
	 */
	public static final String SPLIT = "_split_";

	private static final String WXGZHLOGIN = "wxgzhlogin";

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account currentCenter)
	{

		String state = request.getParameter("state");
		if (StringUtils.isEmpty(state))
		{
			return false;
		}

		// A bare "wxgzh" also qualifies, and the comparison ignores case.
		String app_type = state.split(SPLIT)[0];
		if (StringUtils.isEmpty(app_type))
		{
			return false;
		}

		return app_type.equalsIgnoreCase("wxgzh");
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter)
	{
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(false);

		String state = request.getParameter("state");
		// No null check here, because the caller is expected to have passed `isNeedHandle` first.
		String app_type = state.split(SPLIT)[0];
		if (StringUtils.isEmpty(app_type))
		{
			return result;
		}

		String code = request.getParameter("code");
		if (StringUtils.isEmpty(code))
		{
			result.setErrorMessage("wxgzh login: code is blank !");
			return result;
		}
		// The WXGZHLOGIN entry is checked before WXGZH_OPENID, so a code seen within the hour
		// skips the remote exchange.
		String openid = CacheLoginData.getAttribute(WXGZHLOGIN, code);
		if (StringUtils.isEmpty(openid))
		{
			openid = CacheLoginData.getAttribute(WXGZH_OPENID, code);
		}
		String accountIdParameter = request.getParameter("accountId");
		String tenantNo = RevProxyUtil.getTenantCode(request);
		Account currentAccount = AccountUtils.getCorrectAccount(accountIdParameter,tenantNo);
		
		if (StringUtils.isEmpty(openid))
		{
			String[] stateInfo = state.split(SPLIT);
			
			String appid = stateInfo.length > 1 ? stateInfo[1] : "";
			if (StringUtils.isEmpty(appid))
			{
				result.setErrorMessage("wxgzh login: appid is blank !");
				return result;
			}
			// A third state segment is used as the secret directly. Otherwise the secret is read
			// from cts_wxgzh by appid.
			String secret = stateInfo.length > 2 ? stateInfo[2] : getSecret(appid, currentCenter);
			if (StringUtils.isEmpty(secret)) {
				result.setErrorMessage("wxgzh login: secret is blank !");
				return result;
			}
			String tokenAndOpenid = WxgzhUtils.getAccess_token(appid, secret, code);
			if (StringUtils.isEmpty(tokenAndOpenid))
			{
				result.setErrorMessage("wxgzh：tokenAndOpenid is null !");
				return result;
			}
			// The result has the form token + TOKEN_OPENID_SPLIT + openid, so index 1 is the
			// openid.
			openid = tokenAndOpenid.split(WxgzhUtils.TOKEN_OPENID_SPLIT)[1];
			if (StringUtils.isNotEmpty(openid)) {
				CacheLoginData.setAttribute(WXGZH_OPENID, code, openid, 3600);
			}
		}
		logger.info("wxgzh: openid ");
		Connection conn = null;
		PreparedStatement stmt = null;

		ResultSet rs = null;
		String phone = null;
		try
		{
			logger.info("@开始用户与租户的对应关系验证。");
			Properties dataBaseProperties =
					AccountUtils.getTenantDBInfo(currentAccount);
			if(dataBaseProperties == null){
				logger.error(ErrorCodeUtils.getDBGetError());
				throw new KDException(BosErrorCode.configNotFound,new Object[] {ErrorCodeUtils.getDBGetError()});
			}
			conn = MCDBUtil.getConnection(currentAccount,dataBaseProperties);
			String sql = "SELECT fuserid from t_bas_immapping WHERE fopenid = ? and FIMTypeID = 1  ";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, openid);
			rs = stmt.executeQuery();
			String uid = "";
			if (rs.next())
			{
				uid = rs.getString(1);
			}
			// For an unbound openid, it is cached under WXGZHLOGIN for 3600 seconds, and the
			// result stays failed with no error message.
			if (StringUtils.isEmpty(uid))
			{
				logger.info("wxgzh:uid is null");
				CacheLoginData.setAttribute(WXGZHLOGIN, code, openid, 3600);
				return result;
			}
			// Only the first result set and statement are released. The connection stays open for
			// the phone query.
			SQLUtils.cleanup(rs, stmt, null);
			sql = "SELECT fphone from t_sec_user where fid= ?";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, Long.parseLong(uid));
			rs = stmt.executeQuery();
			// If no t_sec_user row exists, phone stays null but the result is still marked
			// succeeded.
			if (rs.next())
			{
				phone = rs.getString(1);
			}
		}
		catch (SQLException e)
		{

			// Both catch blocks wrap the failure as an sQLConnection KDException carrying the
			// original message.
			throw new KDException(BosErrorCode.sQLConnection, new Object[]
					{e.getMessage()});
		}
		catch (Exception e)
		{

			throw new KDException(BosErrorCode.sQLConnection, new Object[]
					{e.getMessage()});
		}
		finally
		{
			SQLUtils.cleanup(rs, stmt, conn);
		}
		logger.info("wxgzh:user's phone number:");
		result.setSucceed(true);
		result.setUserFlag(phone);
		result.setAppType(app_type);
		result.setUserType(UserType.MOBILE_PHONE);
		return result;
	}
	
	/**
	 * Reads the first matching cts_wxgzh row and decodes its secret when `Encrypters` reports it
	 * encrypted. It returns null when no row matches.
	 */
	private String getSecret(String appid, Account currentCenter) {
		DynamicObjectCollection load = QueryServiceHelper.query("cts_wxgzh", "secret", new QFilter[]{new QFilter("appid","=", appid)});
		if (load!=null && load.size()>0) {
			String secret = load.get(0).getString("secret");
			if (Encrypters.isEncrypted(secret)) {
				secret = Encrypters.decode(secret);
			}
			return secret;
		}
		 return null;
	}
}
