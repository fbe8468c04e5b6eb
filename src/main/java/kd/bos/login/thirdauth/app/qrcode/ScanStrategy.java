/*
 * Handles the callback of a third-party QR-code scan login through default methods, so an
 * implementation supplies only `getLogger` and the user lookup in `getAuthUserInfo`.
 * `handleCallback` resolves the account from `RequestContext` and calls `getAuthResult`, which
 * reads the scanned user and looks up its binding in t_bas_immapping. `getAuthResult` either marks
 * success with the bound user's data or builds a login.html redirect. For an unbound or stale
 * binding that redirect asks the user to bind, and a five-minute cache record holds the scan
 * parameters. Back in `handleCallback`, a successful result passes an IP check, gets a new
 * session, and is redirected to a cached `QR_redirect_url` or index.html. Every other redirect
 * passes through `handelRedirectUrl` before being sent.
 */
package kd.bos.login.thirdauth.app.qrcode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.IpControlService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

public interface ScanStrategy {
    /**
     * Token lookup hook for implementations; the default gives no token.
     */
    default String getToken(String appId, String secretKey, Account currentAccount) {
        return null;
    }

    /**
     * Overload without an account; it also yields null unless overridden.
     */
    default String getToken(String appId, String secretKey) {
        return null;
    }

    /**
     * 根据请求返回第三方授权用户信息
     *
     * @param request
     * @param currentAccount
     * @return
     */
    default Map<String, Object> getAuthUserInfo(HttpServletRequest request, Account currentAccount) {
        // `getAuthResult` reads "code" ("0" means authenticated), "userId" and "error" from this
        // map, so an implementation is expected to return one.
        return null;
    }

    /**
     * 删除第三方用户与本地用户的绑定关系
     *
     * @param userId
     * @param openId
     * @param currentAccount
     * @throws SQLException
     */
    default void deleteUserBinding(Long userId, String openId, Account currentAccount) throws SQLException {
        // Opens a connection to the tenant database routed by "sys" and deletes only the rows
        // matching both the openId and the local userId. A SQLException propagates;
        // `getAuthResult` turns it into an error redirect. The statement is closed before the
        // connection.
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            Properties dataBaseProperties = AccountUtils.getTenantDBInfoByRoutekey(currentAccount, "sys");
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            String deleteSql = "delete from t_bas_immapping where fopenid=? and fuserid=? and fimtypeid=3";// 用户openid和金蝶用户的绑定关系
            stmt = conn.prepareStatement(deleteSql);
            stmt.setString(1, openId);
            stmt.setLong(2, userId);
            // The deleted row count is ignored, so removing nothing is not an error.
            stmt.execute();
        } finally {
            if (stmt != null) { // 关闭已经创建的statement
                stmt.close();
            }

            if (conn != null) { // 关闭已经创建的connection
                conn.close();
            }
        }
    }

    /**
     * 初始化给予语言环境以及账套信息
     *
     * @param request
     * @return
     */
    default Account init(HttpServletRequest request) {
        // 用页面的语言参数设置当前的语言
        try {
            // The language is set before the account lookup, so any message loaded later in the
            // same thread uses the page language.
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            LoginLangUtils.setLang(lang);
            //获取租户编码
            String tenantAlias = RevProxyUtil.getTenantCode(request);
            // Without a tenant code no account can be resolved, so null is returned instead of a
            // guess.
            if (StringUtils.isEmpty(tenantAlias)) {
                return null;
            }
            String accountIdParameter = request.getParameter("accountid");
            return AccountUtils.getCorrectAccount(accountIdParameter, tenantAlias);
        } catch (Exception e) {
            // Any failure, whether from the language lookup or the account resolution, becomes
            // null for the caller.
            return null;
        }
    }

    /**
     * 判断第三方平台的这个用户是否已经绑定了本地的用户
     *
     * @param userId         第三方平台的唯一用户标识（微信openid,钉钉userid等）
     * @param currentAccount
     * @return
     * @throws Exception
     */
    default Tuple<Boolean, Long> isUserBinding(String userId, Account currentAccount) throws Exception {
        // Only the first matching row counts. No row gives (false, null), and a row gives (true,
        // fuserid).
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            // 设置数据库连接信息，jdbc连接
            Properties dataBaseProperties = AccountUtils.getTenantDBInfoByRoutekey(currentAccount, "sys");
            conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
            String selectSql = "select fid,fuserid from t_bas_immapping where fopenid=? and fimtypeid=3";// fimtypeid 第三方认证源
            stmt = conn.prepareStatement(selectSql);
            stmt.setString(1, userId);
            resultSet = stmt.executeQuery();
            boolean alreadyBinding = resultSet.next();
            Long kingdeeUserId = null;
            if (alreadyBinding) {
                // Column 2 is fuserid. JDBC `getLong` yields 0 for SQL NULL, so a bound row with a
                // null user id reports user 0.
                kingdeeUserId = resultSet.getLong(2);
            }
            return new Tuple(alreadyBinding, kingdeeUserId);
        } finally {
            if (resultSet != null) { // 关闭已经创建的resultSet
                resultSet.close();
            }
            if (stmt != null) { // 关闭已经创建的statement
                stmt.close();
            }

            if (conn != null) { // 关闭已经创建的connection
                conn.close();
            }

        }
    }

    /**
     * Supplied by each implementation and used by every error path and by the redirect logging.
     */
    Log getLogger();

    default void sendRedirect(HttpServletResponse response, String redirectUrl) {
        try {
            // A failed redirect is only logged. The caller gets no signal and the response is left
            // as is.
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            getLogger().error(e);
        }
    }

    /**
     * 根据认证结果返回对应的登录页面地址
     *
     * @param request
     * @param response
     * @param currentAccount
     * @return
     */
    default QRCodeAuthResult getAuthResult(HttpServletRequest request, HttpServletResponse response, Account currentAccount) {
        // The result succeeds only for a bound, enabled, not-forbidden user. Every other path
        // leaves succeed false and sets the redirect URL, except the disabled-user branch's
        // siblings noted below.
        String lang = request.getParameter("language");
        Map<String, Object> authUser = getAuthUserInfo(request, currentAccount);
        String code = String.valueOf(authUser.get("code"));
        ObjectMapper mapper = new ObjectMapper();
        String redirectUrl = null;
        boolean shouldBind = false;
        String accountId = request.getParameter("accountid");
        QRCodeAuthResult result = new QRCodeAuthResult();
        boolean authResult = false;
        // `String.valueOf` turns a missing "code" into "null", so an absent code takes the failure
        // branch.
        if ("0".equals(code)) {
            String userId = String.valueOf(authUser.get("userId"));
            //校验授权用户在系统是否有绑定金蝶用户，有：直接登录，无：跳登陆界面
            try {
                // The cache is obtained up front but written only when binding is needed.
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                        .getDistributeSessionlessCache("qrcode_scan_login", new DistributeCacheHAPolicy(true, true));
                // 判断第三方平台中的这个auth_info用户，是否已经绑定了我们的用户：查询绑定关系表t_bas_immapping
                Tuple<Boolean, Long> isBinding = isUserBinding(userId, currentAccount);
                if (!isBinding.item1) {
                    // 该认证用户没有与超云的用户相关联，需要绑定操作：
                    //  1、跳转到扫码登录页面
                    //  2、並将扫出的userId和token 關聯起來
                    shouldBind = true;
                } else {// 可以免登录的情况下
                    // 该授权用户，已经绑定了超云的用户，直接进行登录即可：
                    // 1、获取到超云用户的详细信息，创建对应的session
                    // 2、跳转到主页面
                    Map<String, String> kingdeeUser = LoginUserService.getErpUserInfoByUserId(currentAccount, String.valueOf(isBinding.item2), lang);
                    // Both flags must match as text. For example fenable "1" with fisforbidden "1"
                    // falls to the next checks. If "success" is then not "0", the binding is
                    // deleted as stale and the user is asked to bind again.
                    if (kingdeeUser != null && kingdeeUser.size() > 0
                            && kingdeeUser.containsKey("fenable")
                            && "1".equals(String.valueOf(kingdeeUser.get("fenable")))
                            && kingdeeUser.containsKey("fisforbidden")
                            && "0".equals(String.valueOf(kingdeeUser.get("fisforbidden")))) {// "fisforbidden" 用户是否被封禁，0没有被锁死
                        // 判断是否禁用
                        authResult = true;
                        result.setMpUser(kingdeeUser);
                    } else if (kingdeeUser != null && kingdeeUser.size() > 0 && "0".equalsIgnoreCase(String.valueOf(kingdeeUser.get("success")))) {
                        //success为0代表用户不可用
                        String errorMsg = ResManager.loadKDString("用户已禁用。", "ThirdScanLogin_1", "bos-login");
                        // A user flagged `success` "0" gets a disabled-user error page, and the
                        // binding is kept.
                        redirectUrl = String.format("%slogin.html?", RevProxyUtil.getURLContextPath(request))
                                + URLEncoder.encode(String.format("type=2&errormsg=%s&accountid=%s",
                                errorMsg, accountId)).replaceAll("\\+", "%20");
                    } else {
                        // 该绑定关系，无效。直接删除该绑定关系；重新扫码
                        deleteUserBinding(isBinding.item2, userId, currentAccount);
                        //  1、跳转到扫码登录页面
                        //  2、將當前的userId和token 關聯起來
                        shouldBind = true;
                    }
                }
                // The cache key joins scanType, token, accountId and userId. For example "s",
                // "t1", "9" and "u" give "s_qrcodescan_login_t1_9_u". The JSON value lives 5 * 60
                // = 300 seconds, long enough for the bind step on login.html to read it back.
                if (shouldBind) {
                    // 需要绑定情形跳转到登录页面，并带上token、openid、accountid等参数
                    String token = request.getParameter("token");
                    String scanType = request.getParameter("scantype");
                    String cacheKey = scanType + "_qrcodescan_login_" + token + "_" + accountId + "_" + userId;
                    Map<String, Object> cacheValue = new HashMap<>(16);
                    cacheValue.put("token", token);
                    cacheValue.put("userId", userId);
                    cacheValue.put("accountId", accountId);
                    cacheValue.put("language", lang);
                    cacheValue.put("scanType", scanType);
                    cache.put(cacheKey, mapper.writeValueAsString(cacheValue), 5 * 60, TimeUnit.SECONDS);
                    // The whole query string, separators included, is URL-encoded. Then "+" is
                    // turned into "%20", so spaces arrive as %20.
                    redirectUrl = String.format("%slogin.html?", RevProxyUtil.getURLContextPath(request))
                            + URLEncoder.encode(String.format("type=1&token=%s&openid=%s&accountid=%s&language=%s&scantype=%s",
                            token, userId, accountId, lang, scanType)).replaceAll("\\+", "%20");
                }
            } catch (Exception e) {
                // A failure in the database lookup, deletion, JSON writing or cache access ends
                // here. authResult stays false and the user sees the type=2 error page.
                getLogger().error(e);
                String errorMsg = ResManager.loadKDString("第三方扫码登录回调接口校验授权用户是否在系统有绑定关系异常", "ThirdScanLogin_0", "bos-login");
                redirectUrl = String.format("%slogin.html?", RevProxyUtil.getURLContextPath(request))
                        + URLEncoder.encode(String.format("type=2&errormsg=%s&accountid=%s", errorMsg, accountId)).replaceAll("\\+", "%20");
            }

        } else {
            // 认证失败了，跳转到登录页面，进行输入用户名，密码
            String errorMsg = String.valueOf(authUser.get("error"));
            // Authentication failed, so the provider's "error" text becomes the message on the
            // login page.
            redirectUrl = String.format("%slogin.html?", RevProxyUtil.getURLContextPath(request))
                    + URLEncoder.encode(String.format("type=2&errormsg=%s&accountid=%s", errorMsg, accountId)).replaceAll("\\+", "%20");
        }
        // On success redirectUrl is still null, because `handleCallback` chooses the target
        // itself.
        result.setSucceed(authResult);
        result.setRedirectUrl(redirectUrl);
        return result;
    }

    default String handelRedirectUrl(String redirectUrl) {
        // Appends a "#prompt" fragment to every redirect `handleCallback` sends through here.
        // Implementations may override it.
        return redirectUrl + "#prompt";
    }

    /**
     * 处理第三方扫码登录回调
     *
     * @param request
     * @param response
     */
    default void handleCallback(HttpServletRequest request, HttpServletResponse response) {
        // The account comes from the request context's account and tenant ids, not from `init`.
        Account currentAccount = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId());
        QRCodeAuthResult result = getAuthResult(request, response, currentAccount);
        // A null result writes no response at all.
        if (result == null) {
            return;
        }
        String redirectUrl = null;
        boolean success = result.isSucceed();
        if (success) {
            Map<String, String> kingdeeUser = result.getMpUser();
            String userId = kingdeeUser.get("fid");
            // "fid" must hold a numeric id. `Long.parseLong` throws on a missing or non-numeric
            // value, and the exception leaves this method.
            Map<String, Object> verifyIpResult = IpControlService.verifyIp(currentAccount, Long.parseLong(userId), NetAddressUtils.getRemoteHost(request));
            // Login is blocked only when "success" is present and false. A null map or a missing
            // key lets the login continue.
            if (null != verifyIpResult && (null != verifyIpResult.get("success") && !((boolean) verifyIpResult.get("success")))) {// IP校验生效的
                redirectUrl = String.format("%slogin.html?", RevProxyUtil.getURLContextPath(request)) + URLEncoder.encode(String.format("type=2&errormsg=%s&accountid=%s", String.format(ResManager.loadKDString("登录失败，当前用户受IP管控，请联系管理员。", "LoginAction_21", "bos-login"), ""), currentAccount.getAccountId())).replaceAll("\\+", "%20");
                // This error page gets "#prompt" directly and skips `handelRedirectUrl`.
                redirectUrl = redirectUrl + "#prompt";
                sendRedirect(response, redirectUrl);
                return;
            }
            // The session is created before the redirect target is chosen, so the user is logged
            // in even if the cached lookup returns nothing.
            SessionUtils.createNewSession(request, response, currentAccount, LoginLangUtils.getLoginLanguage(request), NetAddressUtils.getRemoteHost(request)
                    , kingdeeUser, LoginClientEnum.WEB);
            String token = request.getParameter("token");
            // A target stored under the scan token takes priority. It is removed right after, so
            // it is used only once.
            redirectUrl = CacheLoginData.getAttribute("QR_redirect_url", token);// 如有缓存的跳转地址，跳转到该地址
            getLogger().info("QR_redirect_url:" + redirectUrl);
            if (StringUtils.isEmpty(redirectUrl)) {
                redirectUrl = String.format("%sindex.html?&accountid=%s", RevProxyUtil.getURLContextPath(request), currentAccount.getAccountId());
            }
            CacheLoginData.remove("QR_redirect_url", token);
        } else {
            redirectUrl = result.getRedirectUrl();
            // A failed result with no URL sends nothing back.
            if (StringUtils.isEmpty(redirectUrl)) {
                return;
            }
        }
        redirectUrl = handelRedirectUrl(redirectUrl);
        sendRedirect(response, redirectUrl);
    }
}
