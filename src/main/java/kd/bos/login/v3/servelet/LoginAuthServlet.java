/*
 * Issues v3 API access tokens at the OAuth token endpoint, which LoginFilterV3 forwards here.
 * service reads the JSON body and picks one of two flows: client_id plus client_secret without
 * grant_type runs the app-credential flow, which checks parameters, timestamp, nonce, user, secret
 * lockout and call frequency before creating a session. Anything else runs the grant flow for
 * ticket, IGA code or refresh_token grants. Both flows create a session whose id is the access
 * token, tag it in CacheLoginData and return it through writeResponse. Every failure becomes an
 * error status through sendErrorResponse.
 */
package kd.bos.login.v3.servelet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.app.iga.IGAUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.engine.WebContext;
import kd.bos.openapi.base.restapi.RestApiThirdAppServiceImpl;
import kd.bos.openapi.common.spi.ThirdAppV3Info;
import kd.bos.session.AuthMethodEnum;
import kd.bos.session.SessionManager;
import kd.bos.util.DisCardUtil;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class LoginAuthServlet extends HttpServlet {

    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_STR = "client_secret";
    private static final String USER_TYPE = "userType";
    private static final String ACCOUNT_ID = "accountId";
    private static final String USER = "user";
    private static final String NONCE = "nonce";
    private static final String TIMESTAMP = "timestamp";
    private static final String GRANT_TYPE = "grant_type";
    private static final String CODE = "code";
    private static final String REFRESH_TOKEN = "refresh_token";

    /**
     * Shared by all instances and requests: nonce entries, per-client call counters and
     * erpTicket-to-user mappings live here, which is why LoginFilterV3 can create a fresh servlet
     * for each request.
     */
    private static LoginCacheService cacheService = new LoginCacheService();

    private static Log logger = LogFactory.getLog(LoginAuthServlet.class);

    /**
     * 验证第三方平台client_id和client_secret
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        WebContext servletWrapper = new WebContext(req, resp);
        try {
            // Bound to the current thread first so getPostData can parse the body; the body is
            // read even for non-POST requests, before the method check.
            ApiRequestContext.initThreadLocal(req, resp);
            ApiRequestContext ctx = ApiRequestContext.get();
            Map<String, String> body = ctx.getPostData(HashMap.class);
            if (!"post".equalsIgnoreCase(ctx.getRequest().getMethod())) {
                sendErrorResponse(servletWrapper, HttpStatusCode.METHOD_NOT_ALLOWED, HttpStatusCode.METHOD_NOT_ALLOWED.getDescription());
                return;
            }
            // The language comes from the body and is set for the thread, so later localized
            // messages follow it.
            Lang lang = LoginLangUtils.getLoginLanguage(body);
            LoginLangUtils.setLang(lang);
            String accountId = body.get("accountId");
            // Resolves the account from the accountId field and the tenant taken from the request;
            // every later lookup, lock counter and session uses this account.
            Account currentCenter = AccountUtils.getCorrectAccount(accountId, RevProxyUtil.getTenantId(req));
            String access_token = "";
            // Only a body with both credentials and no grant_type takes the app-credential flow;
            // credentials with a grant_type, or no credentials, go to the grant flow.
            if (body.containsKey(CLIENT_ID) && body.containsKey(CLIENT_STR) && !body.containsKey(GRANT_TYPE)) {
                access_token = generateAccessTokenByAppId(servletWrapper, ctx, body, lang, accountId, currentCenter);
                // No refresh token or user id is returned on this path; expires_in is the tenant
                // token timeout.
                writeResponse(ctx.getRequest(), servletWrapper, access_token, null, null,  ThirdAPIAPPUtils.getTokenTimeout(RevProxyUtil.getTenantId(req)));
                return;
            } else {
                access_token = generateAccessTokenByCode(servletWrapper, ctx, body, lang, accountId, currentCenter);
                String refreshToken = null;
                // A new 32-character refresh token is issued for ticket and IGA grants only. It is
                // cached under the refresh namespace, pointing at the new access token, for the
                // tenant timeout, so a refresh_token grant returns no new refresh token.
                if (!REFRESH_TOKEN.equals(body.get(GRANT_TYPE))) {
                    refreshToken = StringUtils.randomWord(32);
                    CacheLoginData.setAttribute("refresh", refreshToken, access_token, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
                }
                // Read after the grant flow because the IGA branch rewrites userType in the body.
                // When the user was resolved from erpTicket it becomes UserId and the resolved id
                // is echoed back; phone or email matches return no userId.
                String userType = body.get(USER_TYPE);
                String userId = "";
                if ("UserId".equals(userType)) {
                    userId = body.get(USER);
                }
                // getAccessToken creates refresh-grant sessions with 36 times the tenant timeout,
                // so expires_in reports the same multiple; for example, a timeout of 7200 gives
                // 259200.
                if (REFRESH_TOKEN.equals(body.get(GRANT_TYPE))) {
                    writeResponse(ctx.getRequest(), servletWrapper, access_token, refreshToken, userId,  ThirdAPIAPPUtils.getTokenTimeout(RevProxyUtil.getTenantId(req)) * 36);
                } else {
                    writeResponse(ctx.getRequest(), servletWrapper, access_token, refreshToken, userId,  ThirdAPIAPPUtils.getTokenTimeout(RevProxyUtil.getTenantId(req)));
                }
                return;
            }
        } catch (IllegalArgumentException e) {
            // Raised by validateParameters and the missing or unsupported grant_type check, so a
            // missing parameter or an unknown grant becomes a bad request.
            sendErrorResponse(servletWrapper, HttpStatusCode.BAD_REQUEST, e.getMessage());
            return;
        } catch (RestApiException e) {
            // Lockouts, replays, frequency limits and failed lookups carry their own status and
            // message.
            sendErrorResponse(servletWrapper, e.getHttpStatusCode(), e.getMessage());
            return;
        } catch (IOException e) {
            // Unlike the other handlers this one writes no response; the failure leaves service as
            // an unchecked RestApiException.
            throw new RestApiException(HttpStatusCode.INTERNAL_SERVER_ERROR.getDescription(),
                    HttpStatusCode.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            // Failures inside the reflectively called user-center helper arrive wrapped, so the
            // underlying message is unwrapped and reported as a bad request.
            if (e instanceof InvocationTargetException) {
                sendErrorResponse(servletWrapper, HttpStatusCode.BAD_REQUEST, ((InvocationTargetException) e).getTargetException().getMessage());
                return;
            }
            // Anything else is logged at info level and answered as an internal server error
            // carrying the exception message.
            logger.info("LoginAuthServlet#service", e);
            sendErrorResponse(servletWrapper, HttpStatusCode.INTERNAL_SERVER_ERROR, e.getMessage());
            return;
        }
    }

    /**
     * 验证client_id, client_secret
     *
     * @param body
     * @param currentCenter
     */
    private void checkAppAndSecret(Map<String, String> body, Account currentCenter, Long userId) {
        String client_id = body.get(CLIENT_ID);
        // The per-account, per-client error counter is checked first, so a locked client is
        // rejected before its secret is examined; the message gives the lock time from LoginUtils
        // as the wait in seconds.
        if (StrategeUtils.checkAPPIdAndSecretErrorTimesIsLock(currentCenter.getAccountId(), client_id)) {
            String lockTime = LoginUtils.thirdAppIdLockTime() + "";
            throw new RestApiException(
                    String.format(
                            // 第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。
                            ResManager.loadKDString("第三方应用ID或应用密钥的访问错误已连续3次，请在%s秒后重试。", "ThirdAPIAPPUtils_2", "bos-login"), lockTime),
                    HttpStatusCode.BAD_REQUEST);
        }
        try {
            new RestApiThirdAppServiceImpl();
            // Looks up the v3 app by account, client id, secret and the resolved user id, which is
            // 0 when no user was found; a null result or a non-positive app id is a bad request.
            ThirdAppV3Info thirdAppV3Info = RestApiThirdAppServiceImpl.getV3ThirdApp(currentCenter.getAccountId(),
                    client_id, body.get(CLIENT_STR), userId);
            if (thirdAppV3Info == null || thirdAppV3Info.getThirdAppId() <= 0) {
                throw new RestApiException(HttpStatusCode.BAD_REQUEST.getDescription(),
                        HttpStatusCode.BAD_REQUEST);
            }
        } catch (KDException e) {
            // Only a wrong-secret error advances the lockout counter; every KDException, that one
            // included, becomes a bad request carrying its message.
            if ("V3_THIRD_APP_SECRET_ERROR".equals(e.getErrorCode().getCode())) {
                StrategeUtils.setCheckAPPIdAndSecretErrorTimesLogic(currentCenter.getAccountId(), client_id);
            }
            throw new RestApiException(e.getMessage(),
                    HttpStatusCode.BAD_REQUEST);
        }
    }

    /**
     * 生成Token
     *
     * @param req
     * @param userInfo
     * @param currentCenter
     * @param client_id
     * @param lang
     * @return
     */
    private String generateToken(HttpServletRequest req, Map<String, String> userInfo, Account currentCenter, String client_id, Lang lang) {
        // Only the app-credential flow passes a client id, which sets up that app's API context
        // before the session is created; the IGA branch passes null.
        if (client_id != null) {
            ThirdAPIAPPUtils.createApiContext(client_id, currentCenter);
        }
        // The returned session id is the access token, and its lifetime is the tenant token
        // timeout.
        return SessionUtils.createNewSession4WS(currentCenter, lang,
                NetAddressUtils.getRemoteHost(req), userInfo, LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
    }

    /**
     * 返回结果
     *
     * @param req
     * @param servletWrapper
     * @param access_token
     * @throws IOException
     */
    private void writeResponse(HttpServletRequest req, WebContext servletWrapper, String access_token, String refreshToken, String userId, int timeOut) throws IOException {
        Map<String, Object> result = new HashMap<>(8);
        // error_code "0" marks success; refresh_token and userId appear only when non-blank, so an
        // app-credential response carries just access_token and expires_in.
        result.put("error_code", "0");
        result.put("access_token", access_token);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(refreshToken)) {
            result.put("refresh_token", refreshToken);
        }
        if (org.apache.commons.lang3.StringUtils.isNotBlank(userId)) {
            result.put("userId", userId);
        }
        result.put("expires_in", timeOut);
        RestApiResponse restApiResponse = new RestApiResponse(HttpStatusCode.OK, result);
        servletWrapper.writeResponse(restApiResponse);
    }

    /**
     * 验证必填参数是否存在
     *
     * @param servletWrapper
     * @param body
     * @param params
     */
    private void validateParameters(WebContext servletWrapper, Map<String, String> body, String... params) {
        // Fields are checked in the given order, and the first blank one aborts with an
        // IllegalArgumentException naming it, which service turns into a bad request.
        for (String param : params) {
            if (org.apache.commons.lang3.StringUtils.isBlank(java.util.Objects.toString(body.get(param), ""))) {
                throw new IllegalArgumentException(String.format(
                        // %s参数不能为空。
                        ResManager.loadKDString("%s参数不能为空。", "LoginAuthServlet_1", "bos-login"), param));
            }
        }
    }

    /**
     * 返回错误信息
     *
     * @param servletWrapper
     * @param httpStatusCode
     * @param message
     * @throws IOException
     */
    private void sendErrorResponse(WebContext servletWrapper, HttpStatusCode httpStatusCode, String message) throws IOException {
        Map<String, Object> result = new HashMap<>(8);
        // The same status drives the response and, as a numeric string, the error_code field.
        result.put("error_code", httpStatusCode.getValue() + "");
        result.put("error_message", message);
        RestApiResponse restApiResponse = new RestApiResponse(httpStatusCode, result);
        servletWrapper.writeResponse(restApiResponse);
    }

    /**
     * 获取用户信息
     *
     * @param body
     * @param currentCenter
     * @param lang
     * @return
     */
    private Map<String, String> getUserMap(Map<String, String> body, Account currentCenter, Lang lang) {
        // Starts empty and stays empty when the lookup throws a KDException, so callers treat an
        // empty map as "no user found" rather than as an error.
        Map<String, String> user = new HashMap<>(8);
        try {
            UserProperType type = UserProperType.getUserProperTypeByString(body.get(USER_TYPE));
            // An unrecognized userType string yields null and is rejected; this RestApiException
            // is not caught here and reaches service.
            if (type == null) {
                throw new RestApiException(
                        // 不正确的userType。
                        ResManager.loadKDString("不正确的userType。", "ThirdAPIAPPUtils_10", "bos-login"), HttpStatusCode.BAD_REQUEST);
            }
            UserAuthResult uar = new UserAuthResult();
            uar.setUserType(type);
            user = LoginUtils.getUserInfoByUserResultByType(lang, currentCenter, uar, body.get(USER), true);
        } catch (KDException e) {
            DisCardUtil.discard();
        }
        return user;
    }

    /**
     * 验证时间戳的有效性
     *
     * @param timeStamp
     * @return
     */
    private static boolean checkDateTime(String timeStamp) {
        // The timestamp is epoch milliseconds and must lie within 300 seconds of the server clock
        // in either direction. The gap is cut to whole seconds: now=1,000,000 with timestamp
        // 700,000 gives 300 and passes, while 699,000 gives 301 and throws. Empty or non-numeric
        // values also throw, so this method never returns false.
        long now = System.currentTimeMillis();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(timeStamp) &&
                org.apache.commons.lang3.StringUtils.isNumeric(timeStamp)
                && Math.abs(now - Long.parseLong(timeStamp)) / 1000 <= 5 * 60
        ) {
            return true;
        } else {
            throw new RestApiException("timestamp is no correct.", HttpStatusCode.BAD_REQUEST);
        }
    }

    /**
     * 验证随机数的有效性
     *
     * @param body
     * @return
     */
    private void checkNonce(Map<String, String> body) {
        // A nonce and timestamp pair is recorded only by handleSuccess, so a rejected pair was
        // already used for an issued token; a failed attempt leaves its pair usable.
        String cacheStr = getNonceCacheStr(body);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(cacheService.get(cacheStr))) {
            throw new RestApiException("nonce is used.", HttpStatusCode.BAD_REQUEST);
        }
    }

    /**
     * 获取随机数cache标识
     *
     * @param body
     * @return
     */
    private String getNonceCacheStr(Map<String, String> body) {
        String nonce = body.get(NONCE);
        String timestamp = body.get(TIMESTAMP);
        // The two values are joined without a separator under a fixed prefix; for example, nonce
        // "ab" with timestamp "1700" gives login_v3_kapi_ab1700.
        return "login_v3_kapi_" + nonce + timestamp;
    }

    /**
     * 验证接口的调用频率是否小于限制
     * 调用频率限制为5分钟内调用10次
     *
     * @param body
     */
    private void checkAccessFrequencyLimit(Map<String, String> body) {
        // The counter is kept per client id, not per account or user, and only handleSuccess
        // raises it. A stored value above 10 rejects the request: "10" still passes and "11"
        // throws.
        String limitTimes = cacheService.get(getFrequencyLimitCacheStr(body));
        if (org.apache.commons.lang3.StringUtils.isNotBlank(limitTimes)
                && Integer.parseInt(limitTimes) > 10) {
            throw new RestApiException(
                    String.format("%s exceed access frequency limit."
                            , body.get(CLIENT_ID)), HttpStatusCode.BAD_REQUEST);
        }
    }

    /**
     * 获取接口调用频率cache标识
     *
     * @param body
     * @return
     */
    private String getFrequencyLimitCacheStr(Map<String, String> body) {
        String client_id = body.get(CLIENT_ID);
        return "access_frequency_limit_" + client_id;
    }

    /**
     * 成功处理逻辑
     *
     * @param body
     * @param accountId
     * @param client_id
     */
    private void handleSuccess(Map<String, String> body, String accountId, String client_id) {
        // Runs only after a token was issued: the wrong-secret counter is reset, the nonce pair is
        // stored so checkNonce refuses it next time, and the client's counter goes up by one.
        StrategeUtils.clearCheckAPPIdAndSecretErrorTimesLogic(accountId, client_id);
        //设置本次请求的时间戳-随机数
        cacheService.put(getNonceCacheStr(body), body.get(NONCE));
        //访问频率累加
        String times = cacheService.get(getFrequencyLimitCacheStr(body));
        // A missing counter counts from 0, so the first success stores 1; each success writes the
        // counter again with a 5*60 lifetime.
        if (org.apache.commons.lang3.StringUtils.isBlank(times)) {
            times = "0";
        }
        int timesInt = Integer.parseInt(times) + 1;
        cacheService.put(getFrequencyLimitCacheStr(body), timesInt + "", 5 * 60);
        // Removes the cached entry keyed by the code value whenever the body carries one.
        if (body.get(CODE) != null) {
            cacheService.remove(body.get(CODE));
        }
    }

    /**
     * 通过appId-appSecret获取accessToken
     *
     * @param servletWrapper
     * @param ctx
     * @param body
     * @param lang
     * @param accountId
     * @param currentCenter
     * @return
     */
    private String generateAccessTokenByAppId(WebContext servletWrapper, ApiRequestContext ctx, Map<String, String> body, Lang lang, String accountId, Account currentCenter) {
        // Order matters. The cheap parameter, timestamp and nonce checks run first. The user is
        // looked up next so its id can be passed to the app check. The frequency limit is checked
        // only after the app is verified.
        String[] paramNames = new String[]{CLIENT_ID, CLIENT_STR, USER, USER_TYPE, ACCOUNT_ID, NONCE, TIMESTAMP};
        validateParameters(servletWrapper, body, paramNames);
        checkDateTime(body.get(TIMESTAMP));
        checkNonce(body);

        Map<String, String> userInfo = getUserMap(body, currentCenter, lang);

        // Uses the matched user's fid, or 0 when getUserMap found nobody.
        Long userId = org.apache.commons.lang3.StringUtils.isNotBlank(userInfo.get("fid")) ? Long.parseLong(userInfo.get("fid")) : 0;
        checkAppAndSecret(body, currentCenter, userId);

        String client_id = body.get(CLIENT_ID);
        checkAccessFrequencyLimit(body);

        // handleSuccess runs only after the session exists, so a request that fails any check uses
        // neither its nonce nor a frequency slot.
        String access_token = generateToken(ctx.getRequest(), userInfo, currentCenter, client_id, lang);
        String cacheStr = LoginUtils.getCacheKey(access_token);
        // Tags the token's cache key with the account id and "v3" for a fixed 28800, independent
        // of the tenant token timeout.
        CacheLoginData.setAttribute(cacheStr, currentCenter.getAccountId(), "v3", 28800);
        handleSuccess(body, accountId, client_id);
        return access_token;
    }

    /**
     * 通过code获取accessToken
     *
     * @param servletWrapper
     * @param ctx
     * @param body
     * @param lang
     * @param accountId
     * @param currentCenter
     * @return
     * @throws Exception
     */
    private String generateAccessTokenByCode(WebContext servletWrapper, ApiRequestContext ctx, Map<String, String> body, Lang lang, String accountId, Account currentCenter) throws Exception {

        String grantType = body.get(GRANT_TYPE);
        // grant_type must be present here, even though service also sends bodies without it into
        // this method; an empty value is a bad request.
        if (org.apache.commons.lang3.StringUtils.isEmpty(grantType)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s参数不能为空。", "LoginAuthServlet_1", "bos-login"), GRANT_TYPE));
        }
        String access_token = "";
        if ("authorization_ticket".equals(grantType)) {
            // Ticket grants resolve the user through the user-center helper in getAccessToken.
            validateParameters(servletWrapper, body, "ticket");
            access_token = getAccessToken(ctx, body, lang, currentCenter);
        } else if ("authorization_igacode".equals(grantType)) {
            validateParameters(servletWrapper, body, ACCOUNT_ID, CODE);
            // Exchanges the IGA code for user data; an empty result is rejected.
            Map<String, Object> data = IGAUtils.getAuthUserInfo(body.get(CODE));
            if (MapUtils.isEmpty(data)) {
                throw new RestApiException(String.format(
                        // 认证失败，返回值为空。
                        ResManager.loadKDString("认证失败，返回值为空。", "LoginAuthServlet_2", "bos-login")), HttpStatusCode.BAD_REQUEST);
            }
            Map<String, String> userInfo = new HashMap<>(8);
            Object erpTicket = data.get("erpTicket");
            if (ObjectUtils.isNotEmpty(erpTicket)) {
                // erpTicket is first looked up in the shared cache for a user id. If nothing is
                // cached, a purely numeric ticket is taken as the user id itself, and anything
                // else fails.
                String userId = cacheService.get(erpTicket.toString());
                if (org.apache.commons.lang3.StringUtils.isEmpty(userId)) {
                    if (org.apache.commons.lang3.StringUtils.isNumeric(erpTicket.toString())) {
                        userId = erpTicket.toString();
                    } else {
                        throw new RestApiException(String.format(
                                // 认证失败，返回值为空。
                                ResManager.loadKDString("认证失败，返回值为空。", "LoginAuthServlet_2", "bos-login")), HttpStatusCode.BAD_REQUEST);
                    }
                }
                // The body is rewritten so getUserMap looks up by UserId; the change stays visible
                // to service afterwards.
                body.put(USER, userId);
                body.put(USER_TYPE, "UserId");
                userInfo = getUserMap(body, currentCenter, lang);
            }
            // Falls back to the phone and then the email, each tried only while no user has been
            // found; for example, data with no erpTicket, an unknown phone and a known email ends
            // with userType Email.
            Object user = data.get("phone");
            if (MapUtils.isEmpty(userInfo) && ObjectUtils.isNotEmpty(user)) {
                body.put(USER, user.toString());
                body.put(USER_TYPE, "Mobile");
                userInfo = getUserMap(body, currentCenter, lang);
            }
            user = data.get("email");
            if (MapUtils.isEmpty(userInfo) && ObjectUtils.isNotEmpty(user)) {
                body.put(USER, user.toString());
                body.put(USER_TYPE, "Email");
                userInfo = getUserMap(body, currentCenter, lang);
            }
            // When no source matched, the IGA data's message field becomes the error text.
            if (MapUtils.isEmpty(userInfo)) {
                throw new RestApiException(data.get("message") + "", HttpStatusCode.BAD_REQUEST);
            }
            // The client id is null, so no app context is created for this session.
            access_token = generateToken(ctx.getRequest(), userInfo, currentCenter, null, lang);
            // Marks the new session as authenticated by the auth-code API method.
            SessionManager.editSessionValue(access_token, "authmethod", AuthMethodEnum.AUTH_CODE_API.getCode());
        } else if (REFRESH_TOKEN.equals(grantType)) {
            // Both grant_type and refresh_token are required; getAccessToken removes the refresh
            // token from the cache.
            validateParameters(servletWrapper, body, GRANT_TYPE, REFRESH_TOKEN);
            access_token = getAccessToken(ctx, body, lang, currentCenter);
        } else {
            // 不正确的grant_type。
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不正确的%s。", "LoginAuthServlet_3", "bos-login"), GRANT_TYPE));
        }
        // Every grant ends with the same v3 tag that the app-credential flow applies.
        String cacheStr = LoginUtils.getCacheKey(access_token);
        CacheLoginData.setAttribute(cacheStr, currentCenter.getAccountId(), "v3", 28800);
        return access_token;
    }

    private String getAccessToken(ApiRequestContext ctx, Map<String, String> body, Lang lang,
                                  Account currentCenter) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The user-center helper is loaded by name at run time and both of its methods are called
        // statically. Their failures surface as InvocationTargetException, which service reports
        // as a bad request.
        Class<?> helperClass = Class.forName("kd.bos.usercenter.auth.UserCenterAuthServiceHelper");
        Method method = helperClass.getDeclaredMethod("getAuthUserInfo", Map.class, Lang.class, Account.class);
        Map<String, String> userInfo = (Map<String, String>) method.invoke(null, body, lang, currentCenter);
        // Sessions from this path always use the iga_identity_app API context, whatever the grant.
        ThirdAPIAPPUtils.createApiContext("iga_identity_app", currentCenter);
        String access_token = "";
        // A refresh grant gets a session 36 times the tenant timeout and removes the used refresh
        // token from the refresh namespace, so the cache no longer holds it; other grants get the
        // plain timeout.
        if (REFRESH_TOKEN.equals(body.get(GRANT_TYPE))) {
            access_token = SessionUtils.createNewSession4WS(currentCenter, lang, NetAddressUtils.getRemoteHost(ctx.getRequest()),
                    userInfo, LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()) * 36);
            // 移除cache里面的refresh_token
            CacheLoginData.remove("refresh", body.get(REFRESH_TOKEN));
        } else {
            access_token = SessionUtils.createNewSession4WS(currentCenter, lang, NetAddressUtils.getRemoteHost(ctx.getRequest()),
                    userInfo, LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
        }
        // 会话创建后操作
        method = helperClass.getDeclaredMethod("handleAuthSuccess", String.class, Map.class, Account.class);
        // handleAuthSuccess is called only after the session exists, with the new token and the
        // same user map.
        method.invoke(null, access_token, userInfo, currentCenter);

        return access_token;
    }
}
