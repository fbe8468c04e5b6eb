/*
 * Applies a tenant's password strategy at login and at password change, using the tenant database
 * reached through the account's connection properties. Most methods first read the user's strategy
 * id and lock fields from t_sec_user_u, then read the matching rule row from t_perm_pswstrategy. A
 * zero or missing strategy id is replaced by a fixed default id, and updateUserPSW sometimes
 * backfills that default onto the user table first. The map-based methods get their rules from
 * getPasswordStrategyByUserId, which caches each rule row as strings under a key built from the
 * strategy id and the account id. Results go back as maps keyed by success, msg or message, and
 * isLocked. Two pluggable PswService hooks exist: a class named in a tenant property that can
 * reject a password before the built-in checks, and a bean named by the strategy that can decide
 * after them.
 */
package kd.bos.login.user;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.PswService;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.RegexMatchUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.log.LoginLogUtils;
import kd.bos.portal.util.PswStrategyCommonUtil;
import kd.bos.util.BeanUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

/**
 * 登录接口用到的和密码策略相关的方法工具类
 *
 *
 */
public class PswStrategyService {


	private static final String ACCOUNT_ID = ",accountId=";

    /**
     * Reads the strategy id stored on one user row. JDBC getLong returns 0 for SQL NULL, so
     * callers treat 0 as "no strategy assigned" whether the column is empty or really holds zero.
     */
    private final static String QUERY_FPSWSTRATEGYID_BY_FID_SQL = "SELECT fpswstrategyid from t_sec_user_u where fid = ? ";
    /**
     * Strategy id used wherever a user has no strategy of their own. The same number is also
     * written literally into the SQL of insertDefaultPSW and updateUserPSW, so changing it here
     * means changing those statements too.
     */
    private final static String DEFAULT_FPSWSTRATEGYID = "338333884850648064";

    /**
     * Shared lock-state update with four parameters in fixed order: lock flag, lock time, error
     * count, user id. It locks with (YES, now, count) and clears with (NO, null, 0).
     */
    private final static String UPDATE_PASSWORD_OPERATE_STATE_SQL = "UPDATE t_sec_user_u set FISLOCKED = ?,FLockedTime= ?,FErrCount=? where fid = ?";
    /**
     * Pattern for the lock and unlock times shown in user messages, formatted with the CHINA
     * locale.
     */
    private final static String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	private static Log logger = LogFactory.getLog(PswStrategyService.class);
	private static final String BOS_LOGIN = "bos-login";
	private static final String MESSAGE = "message";
	private static final String IS_LOCKED = "isLocked";
	/**
	 * Result-map keys read by callers: success and isLocked hold Booleans, and message holds
	 * localized text or a database error description.
	 */
	private static final String SUCCESS = "success";

	private static final String RESET_PASSWORD_ACTION_23 ="ResetPasswordAction_23";
	/**
	 * Loads the localized message shown when a new password contains whitespace or characters
	 * outside the single-byte range. Both customVerifyPSW and customVerifyPassword use it.
	 */
	private static String getDescription() {
		return ResManager.loadKDString("不能含有空格，中文，非法符号",RESET_PASSWORD_ACTION_23, BOS_LOGIN, new Object[0]);
	}

	/**
	 * 判断密码是否已过期
	 *
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return
	 *
	 */
	public static Boolean isPassExpired(Account currentAccount, Long userId) {
		// Loads the user by id and copies the strategy id and the effective date into a small
		// userMap. It then fetches the rules and counts the password as expired when the remaining
		// day count is zero or negative. Any exception is logged at info level and the method
		// falls through to false, so a failed lookup reports "not expired".
		try {
			DynamicObject[] userArray = LoginUserService.getUserList(String.valueOf(userId), UserProperType.UserId, false);
			// No matching user is reported as not expired.
			if (ObjectUtils.isEmpty(userArray)) {
				return false;
			}
			Map<String, Object> userMap = new HashMap<>(8);
			userMap.put("fpswstrategyid", userArray[0].get("pswstrategy.id"));
			userMap.put("psweffectivedate", userArray[0].get("psweffectivedate"));
			Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentAccount, userMap);
			// A missing or zero validity means passwords under this strategy do not expire, so the
			// day arithmetic is skipped.
			int fvalidity = ObjectUtils.isEmpty(passwordStrategy.get("fvalidity")) ? 0 : Integer.parseInt(passwordStrategy.get("fvalidity").toString());
			if (fvalidity == 0) {
				return false;
			}

			Calendar currCal = new GregorianCalendar();
			currCal.setTime(new Date());

			// Example: the effective date is ten days ago and validity is 10. Remaining is 0, so
			// the password counts as expired on that day.
			int remainTime = getRemainTime(currentAccount, userMap, passwordStrategy);
			if (remainTime <= 0) {
				return true;
			}
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		return false;
	}

	/**
	 * 获取密码剩余有效天数
	 *
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return
	 */
	@Deprecated
	public static int getRemainTime(Account currentAccount, Long userId) {
		// Each instant is turned into whole days since a fixed local midnight reference, and the
		// two day indexes are subtracted. The result therefore counts calendar-day boundaries, not
		// elapsed 24-hour periods. Example: expiry at 09:00 on day 5 and now at 23:00 on day 3
		// give 5 - 3 = 2.
		java.util.Calendar cal = new java.util.GregorianCalendar(2000, 0, 1, 0, 0, 0);
		Calendar currCal = Calendar.getInstance();
		Calendar expiredTime = getExpiredTime(currentAccount, userId);
		return (int) ((expiredTime.getTimeInMillis() - cal.getTimeInMillis()) / (1000 * 60 * 60 * 24)
				- (currCal.getTimeInMillis() - cal.getTimeInMillis()) / (1000 * 60 * 60 * 24));
	}

	/**
	 * 获取密码过期时间
	 *
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return
	 */
	@Deprecated
	public static Calendar getExpiredTime(Account currentAccount, Long userId) {
		// Starts at the current time. If no user row exists, the current time is returned
		// unchanged. If the strategy row is missing, no validity days are added.
		GregorianCalendar gcInvalid = new GregorianCalendar();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		// Without tenant database properties no connection can be made, so a configuration error
		// is raised before any query runs.
		if (dataBaseProperties == null) {
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}

		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询保存的密码策略ID和密码生效日期
			String sql = "SELECT fpswstrategyid,fpsweffectivedate from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			Long fpswstrategyid = 0L;

			Date fpsweffectivedate = new Date();
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				fpsweffectivedate = rs.getTimestamp(2);
				// Zero means the user has no strategy. The whole user table is backfilled first,
				// then the default id is used for this lookup only.
				if (0L == fpswstrategyid) {
					// 更新已有用户密码策略ID为新建的初级
					updateUserPSW(currentAccount);
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
				}
				// A null effective date is treated as today, so expiry is counted from now.
				if(null == fpsweffectivedate){
					fpsweffectivedate = new Date();
				}
				gcInvalid.setTime(fpsweffectivedate);

				// 查询保存的密码策略失效天数
				sql = "SELECT FVALIDITY from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				int fvalidity = 0;
				if (rs.next()) {
					fvalidity = rs.getInt(1);
					// Adding to DAY_OF_YEAR carries into the year, so 31 December plus 1 day
					// becomes 1 January of the next year.
					gcInvalid.add(GregorianCalendar.DAY_OF_YEAR, fvalidity);
				}
			}
		} catch (SQLException e) {
			// SQL errors and any other failure are both wrapped in a KDException with the
			// sQLConnection code, so callers see a single error type.
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return gcInvalid;
	}

	/**
	 * 获取密码到期提醒天数
	 *
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return
	 */
	public static int getForewarnDay(Account currentAccount, Long userId) {
		// Returns the strategy's reminder window in days, or 0 when the strategy row is missing.
		int forewarnDay = 0;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		if (dataBaseProperties == null) {
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}

		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询保存的密码策略ID
			String sql = QUERY_FPSWSTRATEGYID_BY_FID_SQL;
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			Long fpswstrategyid = 0L;

			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
			}

			// Unlike getExpiredTime, this check sits outside the row test, so a missing user also
			// triggers the backfill and falls back to the default strategy.
			if (fpswstrategyid == 0L) {
				// 更新已有用户密码策略ID为新建的初级
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}

			// 查询保存的密码策略的到期提醒天数
			sql = "SELECT FFOREWARNDAY from t_perm_pswstrategy where FID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, fpswstrategyid);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				forewarnDay = rs.getInt(1);
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return forewarnDay;
	}

	/**
	 * 登录后处理登录错误次数和锁定
	 *
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @param isLogon        是否成功登陆
	 * @param ip             客户端IP
	 * @return 账号锁定或登录错误信息
	 */

	public static String handleAfterLogon(Account currentAccount, Long userId, boolean isLogon, String ip) {
		// Passes a null user name, so the directory-login message branch in the full overload is
		// not taken and a failed logon gets the generic wrong-credentials text.
		return handleAfterLogon(currentAccount, userId, isLogon, ip, null);
	}

		/**
	 * 登录后处理登录错误次数和锁定
	 *
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @param isLogon        是否成功登陆
	 * @param ip             客户端IP
	 * @param userName       用户名
	 * @return 账号锁定或登录错误信息
	 */
	public static String handleAfterLogon(Account currentAccount, Long userId, boolean isLogon, String ip,
			String userName) {
		// On success it clears lock state through unLock and returns null. On failure it reads the
		// error count, strategy id and lock fields, then the strategy's lock count, lock term and
		// enable flag. It then picks one outcome: report an existing lock, increment the counter,
		// lock the account, or return a plain wrong-credentials message.
		String returnMsg = null;
		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = "";
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		if (dataBaseProperties == null) {
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}

		try {
			// The connection is opened even for successful logons. That path returns through
			// unLock, which uses its own connection, and the finally block still closes this one.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);// 数据中心对应的会计	库连接
			if (isLogon) {
				unLock(currentAccount, userId);
				return returnMsg;
			}

			// 获取系统日期时间，并转换输出格式
			SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS, Locale.CHINA);

			// 查询用户的密码错误次数和密码策略id
			sql = "SELECT FErrCount,fpswstrategyid,fislocked,flockedtime from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			// These defaults apply when the user row is missing: zero errors and an empty lock
			// flag, so the existing-lock branch is skipped.
			int ferrcount = 0;
			Long fpswstrategyid = 0L;
			String fislocked = "";
			Date flockedtime = new Date();
			if (rs.next()) {
				ferrcount = rs.getInt(1);
				fpswstrategyid = rs.getLong(2);
				fislocked = rs.getString(3);
				flockedtime = rs.getTimestamp(4);
			}

			if (fpswstrategyid == 0L) {
				// 更新已有用户密码策略ID为新建的初级
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}
			// 查询密码策略中的锁定相关方案
			sql = "SELECT FLOCKCOUNT,FLOCKTERM,FENABLELOCK from t_perm_pswstrategy where FID = ?";
			// Closes the first result set and statement before the variables are reused. Passing
			// null keeps the connection open for the next query.
			SQLUtils.cleanup(rs, pstmt, null);
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, fpswstrategyid);
			rs = pstmt.executeQuery();
			int flockcount = 0;
			int flockterm = 0;
			// An empty flag when no strategy row exists means both lock branches are skipped and
			// only the wrong-credentials message is produced.
			String fenablelock = "";

			if (rs.next()) {
				flockcount = rs.getInt(1);
				flockterm = rs.getInt(2);
				fenablelock = rs.getString(3);
			}

			GregorianCalendar unlockDate = new GregorianCalendar();

			// 账号已锁定
			if ("1".equals(fislocked) && fenablelock.equals("1")) {
				unlockDate.setTime(flockedtime);
				unlockDate.add(GregorianCalendar.MINUTE, flockterm);
				returnMsg = String.format(
						ResManager.loadKDString("账号于 %1s 锁定，%2s 后将自动解锁。",
								"PswStrategyService_0", BOS_LOGIN, new Object[0]),
						format.format(flockedtime), format.format(unlockDate.getTime()));
			}

			// 密码策略中开启并设置了锁定次数，需更新数据库中的用户密码错误次数
			else if (flockcount != 0 && fenablelock.equals("1")) {
				// The current failure is included before comparing. With a threshold of 5 and 4
				// stored errors, this fifth failure locks the account and stores 5.
				if (ferrcount + 1 >= flockcount) {
					Date currDate = new Date();
					Timestamp lockTime = new Timestamp(currDate.getTime());
					sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
					SQLUtils.cleanup(rs, pstmt, null);
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, Constants.YES);
					pstmt.setTimestamp(2, lockTime);
					pstmt.setInt(3, ferrcount + 1);
					pstmt.setLong(4, userId);
					pstmt.executeUpdate();
					unlockDate = new GregorianCalendar();
					unlockDate.setTime(currDate);
					unlockDate.add(GregorianCalendar.MINUTE, flockterm);
					// A zero term has no automatic unlock, so the message tells the user to
					// contact an administrator instead of showing a time.
					if (flockterm != 0) {
						returnMsg = String.format(
								ResManager.loadKDString("账号于 %1s 锁定，%2s 后将自动解锁。",
										"PswStrategyService_0", BOS_LOGIN, new Object[0]),
								format.format(currDate), format.format(unlockDate.getTime()));
					} else {
						returnMsg = ResManager.loadKDString("账号已锁定，请联系管理员解锁。",
								"PswStrategyService_3", BOS_LOGIN, new Object[0]);
					}
					// The user's organisation id comes from the ERP user info in the current
					// language. The lock log entry is written as a WEB client using the IP the
					// caller supplied.
					Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentAccount,
							String.valueOf(userId), LoginLangUtils.getLang().toString());
					// 记录用户锁定日志
					SessionParams params = new SessionParams();
					params.setClientEnum(LoginClientEnum.WEB);
					params.setIP(ip);
					LoginLogUtils.addLog(currentAccount,
							LoginLogUtils.initLoginLogInfo(String.valueOf(userId), userInfo.get("forgid"), params,
									"UserLock"));
				} else {
					// COALESCE treats a NULL count as 0, so the first failure stores 1.
					sql = "UPDATE t_sec_user_u set FErrCount=COALESCE(FErrCount,0)+1 where fid = ?";
					SQLUtils.cleanup(rs, pstmt, null);
					pstmt = conn.prepareStatement(sql);
					pstmt.setLong(1, userId);
					pstmt.executeUpdate();
					returnMsg = ResManager.loadKDString("用户名或密码错误。",
							"PswStrategyService_6", BOS_LOGIN, new Object[0]);
					}
			} else {
				/*
				 * 使用 AD 域账号登录时返回 AD 域认证失败提示
				 */
				if (StringUtils.isNotEmpty(userName) && LoginUtils.checkLdapLogin(currentAccount, userName)) {
					returnMsg = ResManager.loadKDString("AD域账号认证失败，请联系管理员。",
							"PswStrategyService_31", BOS_LOGIN, new Object[0]);
				} else {
				returnMsg = ResManager.loadKDString("用户名或密码错误。",
						"PswStrategyService_6", BOS_LOGIN, new Object[0]);
			}
			}

		} catch (SQLTransientConnectionException e) {
			// Connection and SQL failures are only logged, and the method returns whatever message
			// was set before the failure, which may still be null.
			logger.error(e);
		} catch (SQLException e) {
			logger.error(e);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return returnMsg;
	}

	/**
	 * 获取用户是否被锁定
	 * 
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return isLocked 账号是否被锁定
	 * @return message 账号锁定信息
	 */
	@Deprecated
	public static Map<String, Object> isIsLocked(Account currentAccount, Long userId) {
		// Reads the lock flag and lock time from the user row. When the user is locked, it
		// compares elapsed minutes with the strategy's lock term and either clears the lock in the
		// database or returns an unlock-time message. When the user is not locked, the result
		// holds only isLocked.
		Map<String, Object> result = new HashMap<>(8);
		Boolean isLocked = false;
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		if (dataBaseProperties == null) {
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询用户是否被锁定
			String sql = "SELECT FISLOCKED,FLockedTime,fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			Date flockedtime = new Date();
			Long fpswstrategyid = 0L;
			if (rs.next()) {
				isLocked = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(1));
				flockedtime = rs.getTimestamp(2);
				fpswstrategyid = rs.getLong(3);
			}

			if (fpswstrategyid == 0L) {
				// 更新已有用户密码策略ID为新建的初级
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}

			if (isLocked) {
				// 查询密码策略中设置的锁定时间
				sql = "SELECT FLOCKTERM from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				int flockterm = 0;
				if (rs.next()) {
					flockterm = rs.getInt(1);
				}

				// 密码策略中锁定时长为0，需管理员解锁
				if (flockterm == 0) {
					result.put(MESSAGE, ResManager.loadKDString("密码错误次数过多,账号已被锁定,请联系管理员解锁。",
							"PswStrategyService_7", BOS_LOGIN, new Object[0]));
					result.put(IS_LOCKED, true);
					return result;
				}

				// 计算当前时间距离锁定时间已经过了多少分钟
				Date currrDate = new Date();
				// Elapsed minutes are truncated. Locked at 10:00:00 with a term of 30, the account
				// is still locked at 10:29:59 (29 minutes) and unlocks at 10:30:00 (30 minutes).
				int pastTime = (int) ((currrDate.getTime() - flockedtime.getTime()) / (60 * 1000));

				if (pastTime >= flockterm) {
					// Clears the flag, time and count in one update. Unlike unLock, this does not
					// reset the wrong-times counter kept by StrategeUtils.
					sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, Constants.NO);
					pstmt.setDate(2, null);
					pstmt.setInt(3, 0);
					pstmt.setLong(4, userId);
					pstmt.executeUpdate();
					isLocked = false;
				} else {
					// 获取系统日期时间，并转换输出格式
					GregorianCalendar unlockDate = new GregorianCalendar();
					unlockDate.setTime(flockedtime);
					unlockDate.add(GregorianCalendar.MINUTE, flockterm);

					SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
					String msg = String.format(
							ResManager.loadKDString("账号于 %1s 锁定，%2s 后将自动解锁。",
									"PswStrategyService_0", BOS_LOGIN, new Object[0]),
							format.format(flockedtime), format.format(unlockDate.getTime()));
					result.put(MESSAGE, msg);
				}
			}
		} catch (SQLTransientConnectionException e) {
			// SQL failures are placed in the message, and isLocked keeps whatever value it held
			// before the failure; it is added at the end.
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (SQLException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		result.put(IS_LOCKED, isLocked);
		return result;
	}

	/**
	 * 获取用户密码策略是否开启验证码，并设置了密码校验错误锁定次数
	 * 
	 * @param currentAccount 当前数据中心
	 * @param userMap        用户密码策略信息
	 * @return
	 */
	public static int getVercodectrl(Account currentAccount, Map<String, Object> userMap) {
		// Returns the strategy's fvercodectrl number only when fenablegraphiccode equals the
		// String "1"; otherwise it returns 0. An empty strategy map also gives 0. The value is
		// parsed from its toString, so cached strings and JDBC numbers both work.
		int fverCodeCtrl = 0;
		Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentAccount, userMap);
		if (!passwordStrategy.isEmpty() && (null != passwordStrategy.get("fenablegraphiccode"))
				&& passwordStrategy.get("fenablegraphiccode").equals("1")) {
			fverCodeCtrl = null != passwordStrategy.get("fvercodectrl")
					? Integer.parseInt(passwordStrategy.get("fvercodectrl").toString())
					: 0;
		}
		return fverCodeCtrl;
	}

	/**
	 * 获取用户密码策略是否开启验证码，并设置了密码校验错误锁定次数
	 * 
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return
	 */
	@Deprecated
	public static int getVercodectrl(Account currentAccount, Long userId) {
		// Same rule as the map overload, but the strategy is found by looking up the user's row.
		int fverCodeCtrl = 0;
		Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentAccount, userId);
		if (!passwordStrategy.isEmpty() && (null != passwordStrategy.get("fenablegraphiccode"))
				&& passwordStrategy.get("fenablegraphiccode").equals("1")) {
			fverCodeCtrl = null != passwordStrategy.get("fvercodectrl")
					? Integer.parseInt(passwordStrategy.get("fvercodectrl").toString())
					: 0;
		}
		return fverCodeCtrl;
	}

	/**
	 * 插入默认密码策略，若已存在则不做插入
	 * 
	 * @param currentAccount 当前数据中心
	 */
	public static void insertDefaultPSW(Account currentAccount) {
		// Inserts the default strategy only if no row with the default id exists, so repeated
		// calls add nothing. The insert writes the strategy row and one localized name row. Any
		// failure is only logged.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		if (dataBaseProperties == null) {
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}

		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询默认密码策略是否存在
			String sql = "SELECT FID FROM t_perm_pswstrategy WHERE FID=338333884850648064 ";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();

			if (!rs.next()) {
				// 默认密码策略
				sql = "INSERT INTO t_perm_pswstrategy(FID,FFOREWARNDAY,FSTATUS,FDISABLERID,FDEFAULT,FREPEATTIMES,FMODIFYTIME,FENABLE,FDISABLEDATE,FISREQUIRECHANGE,FNUMBER,FVALIDITY,FISSPECIAL,FMINLENGTH,FISNUMBER,FCREATORID,FISLETTER,FLOCKCOUNT,FMASTERID,FMODIFIERID,FVERCODECTRL,FLOCKTERM,FCREATETIME) VALUES (338333884850648064,0,'C',0,' ',0,{ts'2018-08-21  00:00:00'},'1',null,'0','low',20000,'0',6,'1',100,'0',0,338333884850648064,100,3,0,{ts'2018-08-21  00:00:00'});";
				pstmt = conn.prepareStatement(sql);
				pstmt.execute();

				// The whole statement for the name row is loaded through ResManager, so the
				// localized resource supplies the SQL text itself.
				sql = ResManager.loadKDString("INSERT INTO t_perm_pswstrategy_l VALUES ('12L+997QAAO/', 338333884850648064, 'zh_CN', '初级', '初级策略') ",
						"PswStrategyService_8", BOS_LOGIN, new Object[0]);
				pstmt = conn.prepareStatement(sql);
				pstmt.execute();
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}

	/**
	 * 更新库里旧用户的密码策略信息
	 * 
	 * @param currentAccount 当前数据中心
	 */
	public static void updateUserPSW(Account currentAccount) {
		// Backfills every user in the table, not only the caller's user. Users without an
		// effective date get the database's current date, and users whose strategy id is zero or
		// null get the default id. Failures are only logged, so callers carry on with the default
		// id in memory whether or not the update succeeded.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		if (dataBaseProperties == null) {
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}

		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 更新没有设置密码生效日期的用户
			String sql = "UPDATE T_SEC_User_U set FPswEffectiveDate = CURDATE() where FPswEffectiveDate is null ";
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();

			// 更新没有设置密码策略的用户
			sql = "UPDATE T_SEC_User_U set fpswstrategyid = 338333884850648064 where fpswstrategyid = 0 or fpswstrategyid is null ";
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
		} catch (Exception e) {
			logger.error(e);
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}

	/**
	 * 获取用户是否被锁定
	 * 
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return isLocked 账号是否被锁定
	 * @return message 账号锁定信息
	 */
	public static Map<String, Object> isIsLocked(Account currentAccount, long userId, HttpServletRequest servletRequest) {
		// Same lock check as the older overload. When the term has elapsed and the lock is
		// cleared, it also writes an unlock log entry using the remote host taken from the servlet
		// request.
		Map<String, Object> result = new HashMap<>(8);
		Boolean isLocked = false;
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		if (dataBaseProperties == null) {
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询用户是否被锁定
			String sql = "SELECT FISLOCKED,FLockedTime,fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			Date flockedtime = new Date();
			Long fpswstrategyid = 0L;
			if (rs.next()) {
				isLocked = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(1));
				flockedtime = rs.getTimestamp(2);
				fpswstrategyid = rs.getLong(3);
			}

			if (fpswstrategyid == 0L) {
				// 更新已有用户密码策略ID为新建的初级
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}

			if (isLocked) {
				// 查询密码策略中设置的锁定时间
				sql = "SELECT FLOCKTERM from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				int flockterm = 0;
				if (rs.next()) {
					flockterm = rs.getInt(1);
				}

				// 密码策略中锁定时长为0，需管理员解锁
				if (flockterm == 0) {
					result.put(MESSAGE, ResManager.loadKDString("密码错误次数过多,账号已被锁定,请联系管理员解锁。",
							"PswStrategyService_7", BOS_LOGIN, new Object[0]));
					result.put(IS_LOCKED, true);
					return result;
				}

				// 计算当前时间距离锁定时间已经过了多少分钟
				Date currrDate = new Date();
				int pastTime = (int) ((currrDate.getTime() - flockedtime.getTime()) / (60 * 1000));

				if (pastTime >= flockterm) {
					sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, Constants.NO);
					pstmt.setDate(2, null);
					pstmt.setInt(3, 0);
					pstmt.setLong(4, userId);
					pstmt.executeUpdate();
					isLocked = false;
					// The log entry needs the user's organisation id, looked up in the current
					// language. It is written after the database unlock, so a failure here happens
					// after the unlock has already been saved.
					Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentAccount,
							String.valueOf(userId), LoginLangUtils.getLang().toString());
					// 记录用户解锁日志
					SessionParams params = new SessionParams();
					params.setClientEnum(LoginClientEnum.WEB);
					params.setIP(NetAddressUtils.getRemoteHost(servletRequest));
					LoginLogUtils.addLog(currentAccount,
							LoginLogUtils.initLoginLogInfo(String.valueOf(userId), userInfo.get("forgid"), params,
									"UserUnLock"));
				} else {
					// 获取系统日期时间，并转换输出格式
					GregorianCalendar unlockDate = new GregorianCalendar();
					unlockDate.setTime(flockedtime);
					unlockDate.add(GregorianCalendar.MINUTE, flockterm);

					SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
					String msg = String.format(
							ResManager.loadKDString("账号于 %1s 锁定，%2s 后将自动解锁。",
									"PswStrategyService_0", BOS_LOGIN, new Object[0]),
							format.format(flockedtime), format.format(unlockDate.getTime()));
					result.put(MESSAGE, msg);
				}
			}
		} catch (SQLTransientConnectionException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (SQLException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		result.put(IS_LOCKED, isLocked);
		return result;
	}

	/**
	 * 根据用户的密码策略校验密码
	 * 
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @param password       密码
	 * @return
	 */
	public static Map<String, Object> verifyPSWStrategy(Account currentAccount, Long userId, String password) {
		// Runs the tenant's optional external check first and returns its result if it explicitly
		// fails. It then tests the password against the strategy in order: minimum length, digit,
		// letters (both cases when required), special character, character restrictions from
		// fpswparam, and the weak-password table. Each test runs only while flag is still true. No
		// messages are built, only success and fneedverifycode.
		Map<String, Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			Map<String, Object> extResult = verifyStrategy(currentAccount, userId, password);
			// An empty map means no external class is configured. A map with success true means
			// the external check passed. In both cases the built-in rules follow.
			if (!extResult.isEmpty() && !(Boolean) extResult.get(SUCCESS)) {
				return extResult;
			}
			Boolean flag = false;
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			Long fpswstrategyid = 0L;

			// 查询用户绑定的密码策略
			String sql = QUERY_FPSWSTRATEGYID_BY_FID_SQL;
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);

				// Here the default id replaces zero without backfilling the user table.
				if (fpswstrategyid == 0L) {// 对于未修改密码并无新密码策略的用户
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);// 赋予初始密码策略
				}
			}

			sql = "SELECT FMINLENGTH,FISLETTER,FISNUMBER,FISSPECIAL,FREPEATTIMES,FHASCASELETTER,FWEAKPSW,FLOGINCHECKSTGY,FNEEDVERIFYCODE,fpswparam from t_perm_pswstrategy where FID = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, fpswstrategyid);
			rs = stmt.executeQuery();

			int fminlength = 6;

			boolean fisletter = false;
			boolean fisnumber = false;
			boolean fisspecial = false;
			boolean fhascaseletter = false;
			boolean fweakpsw = false;
			boolean flogincheckpsw = false;
			// Defaults to requiring a verification code. The value is replaced only when a
			// strategy row is found.
			boolean fneedverifycode = true;
			String pswParam = "";

			if (rs.next()) {
				fminlength = rs.getInt(1);
				fisletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(2));
				fisnumber = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(3));
				fisspecial = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(4));
				fhascaseletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(6));
				fweakpsw = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(7));
				flogincheckpsw = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(8));
				fneedverifycode = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(9));
				pswParam = rs.getString(10);

				flag = true;
				// 未开启密码策略登录则直接跳过验证。
				if(!flogincheckpsw) {
					result.put(SUCCESS, true);
					return result;
				}
				// Length is the number of UTF-16 characters, so a character outside the Basic
				// Multilingual Plane counts as 2.
				if (flag && (password.length()) < fminlength) {
					flag = false;
				}

				if (flag && fisnumber) {
					String regEx = "[0-9]";
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(password);
					if (!m.find()) {
						flag = false;
					}

				}

				if (flag && fisletter) {
					if (flag && fhascaseletter) {
						// These lazy-wildcard patterns are used with find, so each one only needs
						// a single letter of its case somewhere. "abc1" fails the upper-case test
						// and "aBc1" passes both.
						String regExLowerLetter = ".*?[a-z]+.*?";
						String regExUpLetter = ".*?[A-Z]+.*?";
						Pattern pL = Pattern.compile(regExLowerLetter);
						Pattern pU = Pattern.compile(regExUpLetter);
						Matcher mL = pL.matcher(password);
						Matcher mU = pU.matcher(password);
						if (!mL.find() || !mU.find()) {
							flag = false;
						}
					} else if (flag) {
						String regEx = "[A-Za-z]";
						Pattern p = Pattern.compile(regEx);
						Matcher m = p.matcher(password);
						if (!m.find()) {
							flag = false;
						}
					}

				}

				if (flag && fisspecial) {
					// The class holds ASCII punctuation and full-width Chinese punctuation. The
					// ASCII hyphen, double quote and backslash are not in it, so a password whose
					// only symbol is "-" fails this test.
					String regEx = "[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(password);
					if (!m.find()) {
						flag = false;
					}

				}
				if (flag) {
					// A non-null return means a violated character rule. Here only the failure is
					// kept; the message text is dropped.
					String checkPwdCharsMsg = PswStrategyCommonUtil.checkPwdChars(password, pswParam);
					if (checkPwdCharsMsg != null) {
						flag = false;
					}
				}

				if (flag && fweakpsw) {// 不允许弱口令,0

					// An exact, parameterized match against the weak-password table; any row found
					// rejects the password.
					sql = "SELECT FPSW FROM T_PERM_WEAKPSW WHERE FPSW = ?";
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, password);
					rs = stmt.executeQuery();

					if (rs.next()) {
						flag = false;
					}
				}
				// fneedverifycode is returned only when a strategy row exists. The no-row branch
				// returns success alone.
				result.put("fneedverifycode", fneedverifycode);
				result.put(SUCCESS, flag);

			} else {
				// A missing strategy row means there are no rules to apply, so the password
				// passes.
				result.put(SUCCESS, true);
				return result;
			}

		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		return result;
	}

	/**
	 * Basic checks for a new password: not blank, different from the tenant's default password, no
	 * whitespace, and nothing outside the single-byte range. Most tests are gated by flag, so the
	 * first failure's message usually stays. The trailing-space test is not gated, so "  " ends
	 * with the whitespace message instead of the empty one.
	 */
	public static Map<String, Object> customVerifyPSW(String password) {
		Map<String, Object> mpData = new HashMap<String, Object>();
		Boolean flag = true;
		if (password == null || password.trim().length() == 0) {
			flag = false;
			mpData.put("msg", ResManager.loadKDString("新密码不能为空。","ResetPasswordAction_21", BOS_LOGIN, new Object[0]));
			// Null becomes an empty string so the split and trim calls below do not dereference
			// null.
			password = password == null ? "" : password;
		}
		// The default-password comparison needs a request context to know the tenant. Without one,
		// this rule is skipped.
		if (RequestContext.get() != null) {
			if (flag && (password.equals(PswStrategyUtils.getUserDefaultPsw(RequestContext.get().getTenantId())))) {
				flag = false;
				mpData.put("msg", ResManager.loadKDString("新密码不能与初始密码相同。","ResetPasswordAction_22", BOS_LOGIN, new Object[0]));
			}
		}
		// 按空白字符拆分密码
		String pattern = "\\s{1,}";
		// Example splits: "a b" gives two parts and " ab" gives an empty part plus "ab", both
		// rejected. "ab " gives one part because trailing empties are dropped, so the trim
		// comparison catches it.
		String[] split = password.split(pattern);
		// 密码中间含空白或首尾有空白，则返回false
		if ((flag && (split.length > 1)) || !password.equals(password.trim())) {
			flag = false;
			mpData.put("msg", getDescription());
		}

		if(flag && isContainChineseChar(password)){
			flag = false;
			mpData.put("msg", getDescription());
		}
		mpData.put("success", flag);
		return mpData;
	}

	public static boolean isContainChineseChar(String value) {
		// Matches any character above U+00FF. This rejects Chinese text, but also full-width
		// punctuation and symbols such as the euro sign.
		String pattern = "[^\\x00-\\xff]{1,}";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(value);
		return m.find();
	}

	/**
	 * Like customVerifyPSW, but it collects every failed rule into one message instead of stopping
	 * at the first. Success is true only when no text was appended.
	 */
	public static Map<String, Object> customVerifyPassword(String password) {
		Map<String, Object> mpData = new HashMap<String, Object>();
		Boolean flag = false;
		StringBuilder tipMsg = new StringBuilder();
		if (password == null || password.trim().length() == 0) {
			tipMsg.append(ResManager.loadKDString("新密码不能为空。","ResetPasswordAction_21", BOS_LOGIN, new Object[0]));
			password = password == null ? "" : password;
		}
		if (RequestContext.get() != null) {
			if (password.equals(PswStrategyUtils.getUserDefaultPsw(RequestContext.get().getTenantId()))) {
				tipMsg.append(ResManager.loadKDString("新密码不能与初始密码相同。","ResetPasswordAction_22", BOS_LOGIN, new Object[0]));
			}
		}
		// 按空白字符拆分密码
		String pattern = "\\s{1,}";
		String[] split = password.split(pattern);
		// 密码中间含空白或首尾有空白，则不通过
		if (split.length > 1 || !password.equals(password.trim())) {
			// Each whitespace or wide-character problem appends the shared description plus a
			// comma. If both fire, the description appears twice.
			tipMsg.append(getDescription()).append(",");
		}
		// 密码中不能含有中文
		if (isContainChineseChar(password)) {
			tipMsg.append(getDescription()).append(",");
		}

		if (tipMsg != null && (tipMsg.length() > 0)) {
			// Drops the last character, which is either a trailing comma or the final full stop of
			// the empty or default-password messages, then appends the localized end symbol.
			// Example: "X,Y," becomes "X,Y" plus the symbol.
			String msg = tipMsg.substring(0, tipMsg.length() - 1) + LoginUtils.getEndSymbol("。");
			mpData.put("msg", msg);
		} else {
			flag = true;
		}
		mpData.put(SUCCESS, flag);
		return mpData;
	}

	/**
	 * 重置密码时，校验新密码的合法性
	 * 
	 * @param currentAccount
	 * @param userId
	 * @param password
	 * @param pswHisStr
	 * @return
	 */
	public static Map<String, Object> verifyPwdByStrategy(Account currentAccount, Long userId, String password,
			String pswHisStr) {
		// Validation used when a password is reset. Character-class tests all run whatever earlier
		// ones returned, and each configured requirement is added to a tip list. If they pass, it
		// checks character restrictions, the daily change limit, password history and the
		// weak-password table. Only after all built-in rules pass does it hand the final decision
		// to a custom strategy bean, if one is named.
		Map<String, Object> result = new HashMap<String, Object>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			Map<String, Object> extResult = verifyStrategy(currentAccount, userId, password);
			if (!extResult.isEmpty() && !(Boolean) extResult.get(SUCCESS)) {
				return extResult;
			}
			// The message starts with the localized "new password" prefix. Each problem is
			// appended to it, ending in "," or "。".
			StringBuilder tipMsg = new StringBuilder(ResManager.loadKDString("新密码","ResetPasswordAction_56",
					BOS_LOGIN, new Object[0]));
			StringBuilder tip = new StringBuilder();
			Boolean flag = false;
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			Long fpswstrategyid = 0L;

			// 查询用户绑定的密码策略
			String sql = QUERY_FPSWSTRATEGYID_BY_FID_SQL;
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				if (fpswstrategyid == 0L) {// 对于未修改密码并无新密码策略的用户
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);// 赋予初始密码策略
				}
			}

			sql = "SELECT FMINLENGTH,FISLETTER,FISNUMBER,FISSPECIAL,FREPEATTIMES,FHASCASELETTER,FWEAKPSW,FLOGINCHECKSTGY,fcustompswstrategy,fpswparam from t_perm_pswstrategy where FID = ?";
			SQLUtils.cleanup(rs, stmt, null);
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, fpswstrategyid);
			rs = stmt.executeQuery();

			int fminlength = 6;
			int frepeattimes = 0;
			boolean fisletter = false, fisnumber = false, fisspecial = false, fhascaseletter = false, fweakpsw = false;
			boolean flogincheckpsw = false;
			String customPswStrategy = "";
			String pswParam = "";
			if (rs.next()) {
				fminlength = rs.getInt(1);
				fisletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(2));
				fisnumber = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(3));
				fisspecial = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(4));
				frepeattimes = rs.getInt(5);
				fhascaseletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(6));
				fweakpsw = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(7));
				flogincheckpsw = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(8));
				customPswStrategy = rs.getString(9);
				pswParam = rs.getString(10);
				flag = true;
				// The length problem is reported even when other rules also fail, so one message
				// can list several causes.
				if ((password.length()) < fminlength) {
					flag = false;
					tipMsg.append(String.format(
							ResManager.loadKDString("长度不能小于 %s 个字符", "ResetPasswordAction_70", BOS_LOGIN, new Object[0]),
							String.valueOf(fminlength))).append(",");
				}

				if (fisnumber) {
					String regEx = "[0-9]";
					if (!RegexMatchUtils.regexMatch(regEx, password)) {
						flag = false;
					}
					// The requirement text is appended whether or not the digit test passed. The
					// tip therefore lists every configured rule and is shown only when something
					// failed.
					tip.append(ResManager.loadKDString("需要包含数字", "ResetPasswordAction_71", BOS_LOGIN, new Object[0]))
							.append("、");
				}

				if (fisletter) {
					if (fhascaseletter) {
						String regExLowerLetter = ".*?[a-z]+.*?";
						String regExUpLetter = ".*?[A-Z]+.*?";
						if (!RegexMatchUtils.regexMatch(regExLowerLetter, password)
								|| !RegexMatchUtils.regexMatch(regExUpLetter, password)) {
							flag = false;
						}
						// The first requirement in the tip gets a full "must contain" phrase.
						// Later ones are short nouns joined with "、", so the tip reads as one
						// sentence.
						if (tip != null && (tip.length() > 0)) {
							tip.append(
									ResManager.loadKDString("大小写字母", "ResetPasswordAction_72", BOS_LOGIN, new Object[0]))
									.append("、");
						} else {
							tip.append(ResManager.loadKDString("密码必须包含大小写字母", "ResetPasswordAction_73", BOS_LOGIN,
									new Object[0])).append("、");
						}
					} else {
						String regEx = "[A-Za-z]";
						if (!RegexMatchUtils.regexMatch(regEx, password)) {
							flag = false;
						}
						if (tip != null && (tip.length() > 0)) {
							tip.append(ResManager.loadKDString("字母", "PswStrategyService_13", BOS_LOGIN, new Object[0]))
									.append("、");
						} else {
							tip.append(
									ResManager.loadKDString("需要包含字母", "PswStrategyService_14", BOS_LOGIN, new Object[0]))
									.append("、");
						}
					}
				}

				if (fisspecial) {
					String regEx = "[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
					if (!RegexMatchUtils.regexMatch(regEx, password)) {
						flag = false;
					}
					if (tip != null && (tip.length() > 0)) {
						tip.append(ResManager.loadKDString("特殊字符", "PswStrategyService_15", BOS_LOGIN, new Object[0]))
								.append("、");
					} else {
						tip.append(
								ResManager.loadKDString("需要包含特殊字符", "PswStrategyService_16", BOS_LOGIN, new Object[0]))
								.append("、");
					}
				}

				// 校验不通过时追加字符组成要求提示
				if (!flag && tip != null && (tip.length() > 0)) {
					tipMsg.append(tip);
				}
				// Character restrictions and the daily change limit are checked only after the
				// class rules pass. Each contributes its own message ending in "。".
				if (flag) {
					String checkPwdCharsMsg = PswStrategyCommonUtil.checkPwdChars(password, pswParam);
					if (checkPwdCharsMsg != null) {
						flag = false;
						tipMsg.append(checkPwdCharsMsg).append("。");
					} else {
						// The user id is passed as text, so a null id becomes "null".
						String msg = PswStrategyCommonUtil.checkDailyChangepswLimit(userId + "", pswParam);
						if (msg != null) {
							flag = false;
							tipMsg.append(msg).append("。");
						}
					}
				}

				// pswHisStr is a comma-separated list of stored hashes, walked backwards from its
				// last entry for frepeattimes steps. Example: 2 entries and frepeattimes 4 check
				// indexes 1, 0, 0, 0, so the first entry is retried instead of going past the
				// start.
				if (flag && frepeattimes > 0 && pswHisStr != null) {
					String[] pswHisStrs = pswHisStr.split(",");
					PasswordEncryptUtil.getEncryptePasswordWithSalt(password);
					int currPswIndex = 0;
					for (int i = 0; i < frepeattimes; i++) {
						// 从最近的历史密码开始向前比对，不足时取第一条
						currPswIndex = pswHisStrs.length - 1 - i;
						if (currPswIndex < 0) {
							currPswIndex = 0;
						}
						// Each stored entry is checked with the salt derived from the user id. A
						// match ends the loop and rejects the password.
						if (userId != null && (PasswordEncryptUtil.checkPasswordWithSalt(
								LoginUtils.getCorrectUserIDSalt(String.valueOf(userId)), password,
								pswHisStrs[currPswIndex]))) {
							flag = false;
							tipMsg.append(String.format(
									ResManager.loadKDString("不能与前%s次旧密码相同", "ResetPasswordAction_76", BOS_LOGIN, new Object[0]),
									String.valueOf(frepeattimes))).append("。");
							break;
						}
					}
				}
				if (flag && fweakpsw) {// 不允许弱口令,0

					sql = "SELECT FPSW FROM T_PERM_WEAKPSW WHERE FPSW = ?";
					SQLUtils.cleanup(rs, stmt, null);
					stmt = conn.prepareStatement(sql);
					stmt.setString(1, password);
					rs = stmt.executeQuery();

					if (rs.next()) {
						flag = false;
						tipMsg.append(
								ResManager.loadKDString("不允许设置弱口令密码。", "ResetPasswordAction_77", BOS_LOGIN, new Object[0]));
					}
				}

				// Removes the trailing "," or "。" of the last appended piece, then adds the
				// localized end symbol.
				if (!flag && tipMsg != null && (tipMsg.length() > 0)) {
					String msg = tipMsg.substring(0, tipMsg.length() - 1) + LoginUtils.getEndSymbol("。");
					result.put("msg", msg);
				}
				// The custom strategy bean runs only after every built-in rule has passed. Its map
				// replaces this result entirely, and getVerifyStrategyMap turns any failure of the
				// bean into success.
				if (!flag) {
					// 先根据flag的值来判断
					result.put(SUCCESS, flag);
				} else if (kd.bos.login.utils.StringUtils.isNotBlank(customPswStrategy)) {
					// 内置策略通过后再用自定义密码策略校验
					return getVerifyStrategyMap(currentAccount, userId, password, customPswStrategy);
				} else {
					result.put(SUCCESS, flag);
				}
			} else {
				// No strategy row means no rules, so the password is accepted.
				result.put(SUCCESS, true);
				return result;
			}
		} catch (SQLException e) {
			// Unlike verifyPSWStrategy, SQL errors are not thrown here. They come back as a failed
			// result with the database message.
			logger.error(e);
			result.put(SUCCESS, false);
			result.put("msg", ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		return result;
	}

	/**
	 * 获取密码过期剩余天数
	 * 
	 * @param currentCenter
	 * @param userId
	 * @return
	 */
	public static Map<String, Object> getPasswordWarningResult(Account currentCenter, String userId) {
		// success is true only when 0 < days <= warning days. Example: 3 days left with a warning
		// window of 7 gives true, while a window of 0 or an expired password gives false. days is
		// always included. A user id that is not a number throws NumberFormatException from
		// parseLong.
		Map<String, Object> map = new HashMap<>();
		map.put(SUCCESS, false);
		int days = getRemainTime(currentCenter, Long.parseLong(userId));
		if (days > 0) {
			int warnDay = getForewarnDay(currentCenter, Long.parseLong(userId));
			if (days <= warnDay) {
				map.put(SUCCESS, true);
			}
		} else {
			map.put(SUCCESS, false);
		}
		map.put("days", days);
		return map;
	}

	/**
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @param currentCenter
	 * @param userId
	 * 密码过期警告时，将提醒信息保存到缓存
	 * @return
	 * @throws IOException
	 */

	public static Map<String, Object> checkPasswordWarning(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Account currentCenter, String userId, UserAuthResult uar,
			String randomCode) throws IOException {
		// Returns errorcode "0" normally, or "305" with a localized description and the random
		// code when the password is inside its warning window. In that case it also stores two
		// cache entries under the passwordWarning region, both keyed by the account id and login
		// name.
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		Map<String, Object> passwordWarningResult = PswStrategyService.getPasswordWarningResult(currentCenter, userId);
		Map<String, Object> result = new HashMap<>(8);
		result.put("errorcode", "0");
		if ((null != passwordWarningResult) && (null != passwordWarningResult.get(SUCCESS))
				&& (boolean) passwordWarningResult.get(SUCCESS)) {
			result.put("errorcode", "305");
			result.put("description",
					String.format(ResManager.loadKDString("密码将于%s天后到期，请尽快修改密码。",
							"LoginAction_15", BOS_LOGIN, new Object[0]),
							passwordWarningResult.get("days").toString()));
			result.put("randomCode", randomCode);
			// 写入缓存 key为passwordWarning
			CacheLoginData.setAttribute("passwordWarning", currentCenter.getAccountId() + "-" + userName,
					userName + "," + uar.getUser() + "," + uar.getUserType().toString() + "," + userId + ","
							+ randomCode,
					30);
			// 给一个验证的凭证
			CacheLoginData.setAttribute("passwordWarning",
					currentCenter.getAccountId() + "-" + userName + "-verifyCode", userId + "," + randomCode, 300);
		}

		return result;
	}

	/**
	 * 根据密码策略，用户是否被锁定
	 * 
	 * @param currentAccount
	 * @param userId
	 * @return
	 */
	public static Map<String, Object> isLocked(Account currentAccount, Map<String, Object> passwordStrategy,
			long userId) {
		// Lock state here comes from the WEB wrong-times counter kept by StrategeUtils, not from
		// the fislocked column. The stored lock time from getLockedUserInfo is used only to decide
		// whether the term has passed.
		Map<String, Object> result = new HashMap<>(8);
		Boolean isLocked = false;
		// An empty strategy map means no lock rules, so the user is reported as not locked.
		if (passwordStrategy.isEmpty()) {
			result.put(IS_LOCKED, isLocked);
			return result;
		}
		Integer flockcount = passwordStrategy.get("flockcount") != null
				? Integer.parseInt(passwordStrategy.get("flockcount").toString())
				: 0;
		int times = StrategeUtils.getPasswordWrongTimes(currentAccount, String.valueOf(userId),
				LoginClientEnum.WEB.toString());
		// Locks when the enable flag is the String "1", the threshold is positive, and the counter
		// has reached it. Example: a threshold of 5 with 5 counted failures locks the account, and
		// 4 does not.
		if ((null != passwordStrategy.get("fenablelock") && passwordStrategy.get("fenablelock").equals("1")
				&& flockcount > 0 && times >= flockcount)) {
			// 是否启用锁定
			isLocked = true;
		}
		if (isLocked) {
			Integer flockterm = passwordStrategy.get("flockterm") != null
					? Integer.parseInt(passwordStrategy.get("flockterm").toString())
					: 0;
			// 密码策略中锁定时长为0，需管理员解锁
			if (flockcount > 0 && flockterm.intValue() == 0) {
				result.put(MESSAGE, ResManager.loadKDString("密码错误次数过多,账号已被锁定,请联系管理员解锁。",
						"PswStrategyService_7", BOS_LOGIN, new Object[0]));
				result.put(IS_LOCKED, true);
				return result;
			}

			Map<String, Object> userInfo = getLockedUserInfo(currentAccount, userId);
			// With no lock time in the database, the elapsed time cannot be measured, so the user
			// is reported as not locked even though the counter crossed the threshold.
			if (ObjectUtils.isEmpty(userInfo.get("lockedtime"))) {
				result.put(IS_LOCKED, false);
				return result;
			}
			Date flockedtime = (Date) userInfo.get("lockedtime");
			// 计算当前时间距离锁定时间已经过了多少分钟
			Date currrDate = new Date();
			// Whole minutes, truncated. Locked at 10:00:00 with a term of 30, the account is still
			// locked at 10:29:59.
			int pastTime = (int) ((currrDate.getTime() - flockedtime.getTime()) / (60 * 1000));

			if (pastTime >= flockterm) {
				// unLock resets both the in-memory counter and the database columns, so the next
				// attempt starts from zero failures.
				unLock(currentAccount, userId);
				isLocked = false;
			} else {
				// 获取系统日期时间，并转换输出格式
				GregorianCalendar unlockDate = new GregorianCalendar();
				unlockDate.setTime(flockedtime);
				unlockDate.add(GregorianCalendar.MINUTE, flockterm);

				SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
				String returnMsg = String.format(
						ResManager.loadKDString("账号于 %1s 锁定，%2s 后将自动解锁。",
								"PswStrategyService_0", BOS_LOGIN, new Object[0]),
						format.format(flockedtime), format.format(unlockDate.getTime()));
				result.put(MESSAGE, returnMsg);
			}
		}
		result.put(IS_LOCKED, isLocked);
		return result;
	}

	/**
	 * 返回关于密码策略的所有相关信息。
	 * 
	 * @param currentAccount 当前数据中心
	 * @param userId         用户ID
	 * @return
	 */
	@Deprecated
	public static Map<String, Object> getPasswordStrategyByUserId(Account currentAccount, Long userId) {
		// Finds the user's strategy id, then returns the cached rule map if there is one;
		// otherwise it reads 19 columns and caches them. Keys are lower-case column names. On a
		// cache hit the values are Strings, and on a miss they are the objects JDBC returns. With
		// no user row it falls back to strategy id 0.
		Map<String, Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			Long fpswstrategyid = 0L;

			// 查询保存的密码策略ID
			String sql = QUERY_FPSWSTRATEGYID_BY_FID_SQL;
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				if (fpswstrategyid == 0L) {
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
				}
			}
			// This overload and the map overload use the same cache key. This one selects two
			// fewer columns, so a hit on an entry it stored lacks fcustompswstrategy and
			// fpswparam.
			Map<String, String> pswMap = CacheLoginData.getAttributes("psw",
					fpswstrategyid + currentAccount.getAccountId());
			if (!ObjectUtils.isEmpty(pswMap)) {
				result = conversionData(pswMap);

			}
			// 从数据库读取
			else {
				pswMap = new HashMap<String, String>();
				// 查询密码策略信息
				sql = "select fminlength,fisletter,fisnumber,fisspecial,frepeattimes,fhascaseletter,fweakpsw,flogincheckstgy,fneedverifycode,fenablegraphiccode,fenablesmscode,fenablelock,flockterm,fvercodectrl,fsmscount,flockcount,fvalidity,fforewarnday,floginoptions from t_perm_pswstrategy where FID = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				if (rs.next()) {
					for (int i = 1; i <= columnCount; i++) {
						String columnName = rsmd.getColumnName(i).toLowerCase();
						// Values are read twice: getObject for the returned map and getString for
						// the cache copy. Null columns are stored as null in the cache copy.
						result.put(columnName, rs.getObject(columnName));
						pswMap.put(columnName, rs.getString(columnName));
					}
				}
				// Caches only when a row was found, for 60 units, so a missing strategy is looked
				// up again on every call.
				if (!ObjectUtils.isEmpty(result)) {
					CacheLoginData.setAttributes("psw", fpswstrategyid + currentAccount.getAccountId(), pswMap, 60);
				}
			}
		} catch (SQLTransientConnectionException e) {
			// On an SQL failure the returned map holds only the message key, not strategy columns.
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (SQLException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		return result;
	}

	/**
	 * 将缓存中读出的密码策略内容复制为 Map<String, Object>
	 * 
	 * @param pswMap
	 * @return
	 */
	private static Map<String, Object> conversionData(Map<String, String> pswMap) {
		// Copies cached entries into an Object-valued map. Values stay Strings, so callers parse
		// them with toString where numbers are needed.
		Map<String, Object> result = new HashMap<>(8);
		Iterator<Map.Entry<String, String>> iterator = pswMap.entrySet().iterator();
		// 迭代HashMap
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * 获取锁定用户的信息
	 * 
	 * @param currentAccount
	 * @param userId
	 * @return
	 */
	public static Map<String, Object> getLockedUserInfo(Account currentAccount, Long userId) {
		// Returns islocked, lockedtime (a Timestamp, or null when no lock time is stored),
		// pswstrategyid and errcount. With no user row the map is empty, and on SQL failure it
		// holds only message.
		Map<String, Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// 查询用户是否被锁定
			String sql = "SELECT fislocked,flockedtime,fpswstrategyid,ferrcount from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result.put("islocked", kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(1)));
				result.put("lockedtime", rs.getTimestamp(2));
				result.put("pswstrategyid", rs.getLong(3));
				result.put("errcount", rs.getLong(4));

			}
		} catch (SQLTransientConnectionException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (SQLException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return result;
	}

	/**
	 * 用户解锁
	 * 
	 * @param currentAccount
	 * @param userId
	 */
	public static void unLock(Account currentAccount, Long userId) {
		// Clears the counter first and then the database columns. SQL errors are only logged, and
		// other failures are rethrown as KDException.
		boolean result = false;
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);// 获取数据中心的账号
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// The counter is reset before the connection is opened, so it is cleared even if the
			// database update then fails.
			StrategeUtils.clearPasswordWrongTimes(currentAccount, userId.toString(), LoginClientEnum.WEB.toString());
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			String sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, Constants.NO);
			pstmt.setDate(2, null);
			pstmt.setInt(3, 0);
			pstmt.setLong(4, userId);
			pstmt.executeUpdate();
		} catch (SQLTransientConnectionException e) {
			logger.error(e);
		} catch (SQLException e) {
			logger.error(e);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}

	/**
	 * 返回关于密码策略的所有相关信息。
	 * 
	 * @param currentAccount 当前数据中心
	 * @param userMap        用户密码策略信息
	 * @return
	 */
	public static Map<String, Object> getPasswordStrategyByUserId(Account currentAccount,
			Map<String, ?> userMap) {
		// The strategy id comes from userMap's fpswstrategyid (any value whose toString parses as
		// a long) and falls back to the default id when that is absent or zero. A connection is
		// opened only on a cache miss. This variant also reads the custom strategy bean name and
		// the character-rule parameter.
		Map<String, Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			Long fpswstrategyid = 0L;
			if (userMap!=null && userMap.get("fpswstrategyid") != null) {
				fpswstrategyid = Long.parseLong(userMap.get("fpswstrategyid").toString());
			}
			if (fpswstrategyid == 0L) {// 对于没有密码策略的用户，使用初始密码策略
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}
			Map<String, String> pswMap = CacheLoginData.getAttributes("psw",
					fpswstrategyid + currentAccount.getAccountId());
			if (!ObjectUtils.isEmpty(pswMap)) {
				result = conversionData(pswMap);

			}
			// 从数据库读取
			else {
				pswMap = new HashMap<String, String>();
				conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
				// 查询密码策略信息
				String sql = "select fminlength,fisletter,fisnumber,fisspecial,frepeattimes,fhascaseletter,fweakpsw,flogincheckstgy,fneedverifycode,fenablegraphiccode,fenablesmscode,fenablelock,flockterm,fvercodectrl,fsmscount,flockcount,fvalidity,fforewarnday,floginoptions,fcustompswstrategy,fpswparam from t_perm_pswstrategy where FID = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				if (rs.next()) {
					for (int i = 1; i <= columnCount; i++) {
						String columnName = rsmd.getColumnName(i).toLowerCase();
						result.put(columnName, rs.getObject(columnName));
						// Null columns are left out of the cached copy. After a cache hit the key
						// is then absent, not mapped to null.
						String str = rs.getString(columnName);
						if (str != null) {
							pswMap.put(columnName, str);
						}

					}
				}
				// An empty result, meaning no strategy row, is not cached.
				if (!ObjectUtils.isEmpty(result)) {
					CacheLoginData.setAttributes("psw", fpswstrategyid + currentAccount.getAccountId(), pswMap, 60);
				}
			}
		} catch (SQLTransientConnectionException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (SQLException e) {
			result.put(MESSAGE,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		return result;
	}

	/**
	 * 根据用户的密码策略校验密码
	 * 
	 * @param currentAccount
	 * @param userMap
	 * @param password
	 * @return
	 */
	public static Map<String, Object> verifyPSWStrategy(Account currentAccount, Map<String, Object> userMap,
			String password) {
		// Checks a password at login using the cached rule map. It returns at the first failed
		// rule with success false and no message, and fneedverifycode is always present. The order
		// is: login checking enabled, length, digit, letters, special character, character
		// restrictions, then the custom strategy bean.
		Map<String, Object> result = new HashMap<>(8);
		result.put("fneedverifycode", true);
		Map<String, Object> passwordStrategy = PswStrategyService.getPasswordStrategyByUserId(currentAccount, userMap);
		// An empty map means no strategy data, so the password passes and fneedverifycode stays
		// true.
		if (ObjectUtils.isEmpty(passwordStrategy)) {
			result.put(SUCCESS, true);
			return result;// 没有密码策略信息，证明密码策略没有数据。
		}

		// String.valueOf turns a missing value into the text "null" before the boolean conversion.
		boolean fneedverifycode = kd.bos.login.utils.StringUtils.getBooleanValue(String.valueOf(passwordStrategy.get("fneedverifycode")));
		result.put("fneedverifycode", fneedverifycode);

		boolean flogincheckpsw = kd.bos.login.utils.StringUtils.getBooleanValue(String.valueOf(passwordStrategy.get("flogincheckstgy")));
		// 未开启密码策略登录则直接跳过校验。
		if (!flogincheckpsw) {
			result.put(SUCCESS, true);
			return result;
		}

		// The minimum length defaults to 6 when the strategy leaves it empty.
		int fminlength = ObjectUtils.isEmpty(passwordStrategy.get("fminlength")) ? 6
				: Integer.parseInt(passwordStrategy.get("fminlength").toString());
		if ((password.length()) < fminlength) {
			result.put(SUCCESS, false);
			return result;
		}

		boolean fisnumber = kd.bos.login.utils.StringUtils.getBooleanValue(String.valueOf(passwordStrategy.get("fisnumber")));
		if (fisnumber) {
			String regEx = "[0-9]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(password);
			if (!m.find()) {
				result.put(SUCCESS, false);
				return result;
			}

		}

		boolean fisletter = kd.bos.login.utils.StringUtils.getBooleanValue(String.valueOf(passwordStrategy.get("fisletter")));
		boolean fhascaseletter = kd.bos.login.utils.StringUtils.getBooleanValue(String.valueOf(passwordStrategy.get("fhascaseletter")));
		if (fisletter) {
			if (fhascaseletter) {
				// find only needs one lower-case and one upper-case letter somewhere; "Ab1234"
				// passes.
				String regExLowerLetter = ".*?[a-z]+.*?";
				String regExUpLetter = ".*?[A-Z]+.*?";
				Pattern pL = Pattern.compile(regExLowerLetter);
				Pattern pU = Pattern.compile(regExUpLetter);
				Matcher mL = pL.matcher(password);
				Matcher mU = pU.matcher(password);
				if (!mL.find() || !mU.find()) {
					result.put(SUCCESS, false);
					return result;
				}
			}
			String regEx = "[A-Za-z]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(password);
			if (!m.find()) {
				result.put(SUCCESS, false);
				return result;
			}

		}

		boolean fisspecial = kd.bos.login.utils.StringUtils.getBooleanValue(String.valueOf(passwordStrategy.get("fisspecial")));
		if (fisspecial) {
			String regEx = "[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(password);
			if (!m.find()) {
				result.put(SUCCESS, false);
				return result;
			}

		}
		// 校验密码字符限制
		Long userId =
				(userMap != null && userMap.get("userId") != null) ? Long.valueOf(Long.parseLong(userMap.get("userId").toString())) : null;

		// A missing fpswparam becomes the text "null" before it reaches checkPwdChars.
		String pswParam = String.valueOf(passwordStrategy.get("fpswparam"));
		String checkPwdCharsMsg = PswStrategyCommonUtil.checkPwdChars(password, pswParam);
		if (checkPwdCharsMsg != null) {
			result.put(SUCCESS, false);
			return result;
		}
		// 拿到自定义的密码策略进行处理
		String customPswStrategy = String.valueOf(passwordStrategy.get("fcustompswstrategy"));
		if (kd.bos.login.utils.StringUtils.isNotBlank(customPswStrategy)) {
			// The custom bean decides the final result. If the lookup or the call fails,
			// getVerifyStrategyMap reports success.
			return getVerifyStrategyMap(currentAccount, userId, password, customPswStrategy);
		}
		result.put(SUCCESS, true);
		return result;
	}

	/**
	 * 获取密码剩余有效天数
	 *
	 * @param currentAccount   当前数据中心
	 * @param userMap          用户密码策略信息
	 * @param passwordStrategy 密码策略
	 * @return
	 */
	private static int getRemainTime(Account currentAccount, Map<String, Object> userMap,
			Map<String, Object> passwordStrategy) {
		// Same calendar-day arithmetic as the database-based overload, but the expiry comes from
		// the supplied maps, with no query.
		java.util.Calendar cal = new java.util.GregorianCalendar(2000, 0, 1, 0, 0, 0);
		Calendar currCal = Calendar.getInstance();
		Calendar expiredTime = getExpiredTime(currentAccount, userMap, passwordStrategy);
		return (int) ((expiredTime.getTimeInMillis() - cal.getTimeInMillis()) / (1000 * 60 * 60 * 24)
				- (currCal.getTimeInMillis() - cal.getTimeInMillis()) / (1000 * 60 * 60 * 24));
	}

	/**
	 * 获取密码过期时间
	 *
	 * @param currentAccount   当前数据中心
	 * @param userMap          用户密码策略信息
	 * @param passwordStrategy 密码策略
	 * @return
	 */
	private static Calendar getExpiredTime(Account currentAccount, Map<String, Object> userMap,
			Map<String, Object> passwordStrategy) {
		try {
			GregorianCalendar gcInvalid = new GregorianCalendar();
			// The effective date must be a java.util.Date (a Timestamp qualifies); a missing one
			// means today. Any other type causes a cast failure, which is rethrown below as
			// KDException.
			Date fpsweffectivedate = ObjectUtils.isEmpty(userMap.get("psweffectivedate")) ? new Date()
					: (Date) userMap.get("psweffectivedate");
			gcInvalid.setTime(fpsweffectivedate);
			// Missing validity adds 0 days, so the expiry equals the effective date and the
			// remaining days come out as 0 or less.
			int fvalidity = ObjectUtils.isEmpty(passwordStrategy.get("fvalidity")) ? 0
					: Integer.parseInt(passwordStrategy.get("fvalidity").toString());
			gcInvalid.add(GregorianCalendar.DAY_OF_YEAR, fvalidity);
			return gcInvalid;

		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage());
		}
	}

	/**
	 * Reads the tenant property ext.pswStrategy.class. A blank value gives an empty map, which
	 * callers read as "no external check". Otherwise the class is loaded and created through its
	 * no-argument constructor on every call, so it must implement PswService.
	 */
	private static Map<String, Object> verifyStrategy(Account currentAccount, Long userId, String password)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// 自定义密码校验入口，若没配置就不走
		String className = SystemPropertyUtils.getProptyByTenant("ext.pswStrategy.class", currentAccount.getTenantId());
		if (org.apache.commons.lang3.StringUtils.isBlank(className)) {
			return Collections.emptyMap();
		}
		PswService pswService = (PswService) Class.forName(className).newInstance();
		return pswService.verifyStrategy(currentAccount, userId, password);
	}

	/**
	 * Looks up the bean named by the strategy and returns its map unchanged. Any exception is
	 * logged at info level and turned into success true.
	 */
	private static Map<String, Object> getVerifyStrategyMap(Account currentAccount, Long userId, String password,
			String customPswStrategy) {
		Map<String, Object> result = new HashMap<>(8);
		try {
			// 使用自定义密码策略校验
			PswService pswService = (PswService) BeanUtils.getBean(customPswStrategy);
			return pswService.verifyStrategy(currentAccount, userId, password);
		} catch (Exception e) {
			// 自定义校验出现异常时不抛出，视为通过
			logger.info("PswStrategyService#getVerifyStrategyMap#", e);
			result.put(SUCCESS, true);
			return result;
		}
	}

}
