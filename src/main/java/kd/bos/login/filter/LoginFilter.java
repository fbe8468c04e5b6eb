/*
 * Authenticates every incoming HTTP request before the rest of the servlet chain sees it. doFilter
 * works out a session id by trying sources in a fixed order: share routes, the account handler,
 * access tokens in parameters or headers, the session cookie, third-party app authentication,
 * encrypted file, message and token links, one-time auth codes, guest login and SSO. It moves on
 * to the next source while the id is still null. Static files, whitelisted paths, OAuth and the
 * two newer open-API flows leave early. A resolved non-guest session passes CSRF, IP and access
 * checks before handleAuthSuccess builds the request context, guest access builds a guest context,
 * and everything else falls to handleAuthFail, which picks a login page or a JSON error.
 * Exceptions raised anywhere in the flow are caught and written back as a JSON body, or as a REST
 * response for /kapi/v3/ paths.
 */
package kd.bos.login.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.LoginType;
import kd.bos.login.actions.ApiInterfaceAction;
import kd.bos.login.handler.LoginAccountHandler;
import kd.bos.login.handler.NewLoginFilter;
import kd.bos.login.http.KDFlyHttpServletRequestWrapper;
import kd.bos.login.http.KDHttpServletRequestWrapper;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.route.RouteService;
import kd.bos.login.route.ShareRouteService;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.service.apps.ThirdAppsService;
import kd.bos.login.service.apps.impl.ThirdAppsServiceImpl;
import kd.bos.login.service.impl.FormRouteServiceImpl;
import kd.bos.login.service.openapi.TokenErrorCode;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.sso.ISSOAuth;
import kd.bos.login.sso.SSOAuth;
import kd.bos.login.sso.SSOAuthResult;
import kd.bos.login.sso.SSOErrorCode;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdauth.AllSSOHandler;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.HtmlUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.McpAuthUtil;
import kd.bos.login.utils.OnlineUserUtil;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.login.v3.filter.LoginFilterV3;
import kd.bos.login.yunzhijia.lightapp.LingappVerifier;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.engine.HttpServletResponseWrapper;
import kd.bos.open.v3.core.engine.WebContext;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.service.authorize.http.KDSignHttpServletRequestWrapper;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.session.AuthMethodEnum;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.GuestUtiils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * @description:登录过滤器
 * */
public class LoginFilter implements Filter {

	/**
	 * Request parameter whose presence makes an API request copy its session onto the response
	 * through SessionManager.copySession.
	 */
	private static final String REDIRECT = "redirect";
	/**
	 * Parameter name of the ticket; it decides the MOBILE login type, is stripped from URLs by
	 * hideTicket and is cached together with a token for QR login.
	 */
	private static final String HCODE_TICKET = "ticket";
	private static final String QING_LAPP_ENTRANCE_DO = "/qing/lappEntrance.do";

	private static final String BOS_LOGIN = "bos-login";

	private static final String SUCCESS = "success";
	private static final String ERROR_CODE = "error_code";
	private static final String ERROR_DESC = "error_desc";
	private static final String APP_SYS = "sys";

	private static final String KEY_REQUEST_REDIRECT = "redirect";// 重定向地址参数

	private static final String AI_LOGIN_TYPE_FACE = "face";// 人脸登录类型

	private static final String XML_HTTP_REQUEST = "XMLHttpRequest";
	private static final String AJAX_HEADER = "ajax";

	public static final String GLOBAL_COOKIE_ACCESS_TOKEN_KEY = "access_token";
	private static final String ACCOUNT_ID = "accountId";
	private static final String USER_ID = "userId";
	private static final String CLIENT = "client";

	/**
	 * Under this prefix each code maps to a map holding paramName, paramValue, allowUseTimes and
	 * an optional expireTimeStamp, read by getGuestSession.
	 */
	private static final String KD_AUTH_CODE_MAP = "kd_auth_code_map";// 缓存前缀

	/**
	 * Under this prefix each code maps to one comma-joined "name,value,times" string, read by
	 * getOldGuestSession.
	 */
	private static final String KD_AUTH_CODE = "kd_auth_code";// 缓存前缀

	private static final String SESSION_ID = "sessionId";
	private static final String AUTH_METHOD = "authMethod";

	/**
	 * Paths containing this prefix are handed to LoginFilterV3, and writeException answers them
	 * with a REST response instead of the login JSON.
	 */
	private static final String KAPI_V_3_PREFIX = "/kapi/v3/";

	private static Log logger = LogFactory.getLog(LoginFilter.class);
	/**
	 * Defaults to YUNZHIJIA and changes only in init; getLoginType starts from it, isStandLone
	 * tests it and doFilter exposes it as the "LoginType" request attribute.
	 */
	private LoginType initloginType = LoginType.YUNZHIJIA;
	private final ThirdAppsService thirdAppsService = new ThirdAppsServiceImpl();
	/**
	 * One LoginManage serves every request this filter instance handles; it renders login pages,
	 * redirects and timeout errors.
	 */
	private LoginManage loginManage = new LoginManage();
	private static final String MOBILE_HTML = "/mobile.html";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The login.type system property is compared case-insensitively with STANDALONE; a missing
		// or different value keeps the default.
		String loginType = System.getProperty("login.type");
		if (loginType != null && LoginType.STANDALONE.name().equalsIgnoreCase(loginType)) {
			initloginType = LoginType.STANDALONE;
		}
	}

	/**
	 * Resolves the session for one request and either forwards it down the chain or answers it
	 * directly; each early return means the response has already been written or forwarded.
	 */
	@Override
	public void doFilter(ServletRequest servletRequestOld, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		// MCP 请求快速放行
		String uriForMcpCheck = ((HttpServletRequest) servletRequestOld).getRequestURI();
		// MCP requests skip everything below, including the operation context and body wrapping.
		if (McpAuthUtil.isMcpRequest(uriForMcpCheck)) {
			filterChain.doFilter(servletRequestOld, servletResponse);
			return;
		}
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Puts an operation context with app id "sys" on the thread before any other step, so
		// every later service call in this request sees it.
		setOperationContext();
		HttpServletRequest request = (HttpServletRequest) servletRequestOld;
		try {
			ServletRequest requestWrapper = null;
			ServletRequest servletRequest = servletRequestOld;
			// Only non-multipart POST requests get a body wrapper; uploads keep the container's
			// original request.
			if ("post".equalsIgnoreCase(request.getMethod()) && !LoginUtils.isMultipart(request)) {
				try {
					// One parameter is read before wrapping; a failure here is only logged so the
					// wrapper is still created.
					request.getParameter("accountId");
				} catch (Exception e) {
					logger.error(e);
				}
				requestWrapper = getRequestWrapper(request);
			}
			// Once a wrapper exists, all three request variables point at it, so the later chain
			// calls forward the wrapper and not the raw request.
			if (requestWrapper != null) {
				servletRequest = requestWrapper;
				servletRequestOld = servletRequest;
				request = (HttpServletRequest) servletRequestOld;
			}
			request.setAttribute("LoginType", initloginType);
			request.setCharacterEncoding("UTF-8");

			// Any non-empty value of this tenant property hands the whole request to
			// NewLoginFilter, and none of the checks below run.
			String newLoginFilterDo = SystemPropertyUtils.getProptyByTenant("old_login_filter_do", RevProxyUtil.getTenantId(request));
			if (StringUtils.isNotEmpty(newLoginFilterDo)) {
				new NewLoginFilter().doFilter(servletRequestOld, servletResponse, filterChain);
				return;
			}

			String path = request.getRequestURI();
			// 静态文件放行。
			if (isStaticResource(request, path)) {
				filterChain.doFilter(servletRequest, servletResponse);
				return;
			}
			// The MC filter may fully answer the request, in which case nothing more is done here.
			boolean isMC = LoginUtils.isHandledByMCFilter(request, response, filterChain);
			if (isMC) {
				return;
			}
			if (!path.endsWith("/kws/")) {// 不对服务列表页面解析参数
				// The thread-local API context is filled from the request for every path except
				// the service list page.
				ApiRequestContext.initThreadLocal(request, response);
			}

			LoginUtils.handleGenernal(request, response);// 统一处理。
			// Logout is checked before the whitelist because "/auth/logout.do" also contains
			// "/auth/", which isWhiteListPath would let through unauthenticated.
			if (path.contains("/auth/logout.do")) {// 优先处理退出
				doLogout(request, response);
				return;
			}

			// needWsdl is reused later: it keeps /kws/loginService out of the whitelist, forces
			// guest permission when no session exists, and skips the web-service token swap.
			boolean needWsdl = LoginUtils.isNeedWsdl(path, request);
			if (isWhiteListPath(path, needWsdl)) {
				filterChain.doFilter(servletRequest, servletResponse);// 一定要用requestWrapper
				return;
			}
			// 输出登录页面。
			if (isNeedOutputHtml(request, response, path)) {
				return;
			}

			String contextPath = servletRequestOld.getServletContext().getContextPath();
			// The context path is cut off the URI so prefixes can be tested; for context "/app"
			// and URI "/app/kapi/oauth2/token" realUrl is "/kapi/oauth2/token".
			String realUrl = request.getRequestURI().substring(contextPath.length());
			if (realUrl.startsWith("/kapi/oauth2/")) {
				filterChain.doFilter(servletRequestOld, servletResponse);// OAuth 2.0 相关接口全部放行
				return;
			}

			// 新版开放平台鉴权，返回false时继续走旧的 Token 流程。
			if (tryRedirectNewAccessToken(filterChain, request, response, realUrl)) {
				return;
			}

			// Reached only when the new open-API step declined, so a /kapi/v3/ request lands here
			// only after its signature check asked for the old way.
			if (path.contains(KAPI_V_3_PREFIX)) {
				new LoginFilterV3().doFilter(servletRequestOld, servletResponse, filterChain);
				return;
			}

			// 分享路径的兼容。
			String globalSessionId = null;
			// A share route that fails with a RuntimeException sends the user to the expired-share
			// page; checked exceptions are only logged and the id stays null.
			if (request.getRequestURI().contains("/share/")) {
				try {
					RouteService routeService = new ShareRouteService();
					globalSessionId = routeService.route(request, response);
				} catch (Exception ex) {
					if (ex instanceof RuntimeException) {
						response.sendRedirect(UrlService.getDomainContextUrl() + "/nocode/shareExpired.html");
						return;
					}
					logger.error(ex);
				}
			}

			LoginAccountHandler loginAccountHandler = new LoginAccountHandler();
			// The handler may return a replacement request; the same instance means nothing
			// changed.
			HttpServletRequest handleRequest = loginAccountHandler.handle(request, response);

			if (handleRequest != request) {
				// A replacement request together with status 40401 means the handler has already
				// answered the client.
				if (response.getStatus() == 40401) {
					return;
				} else {
					request = handleRequest;
					servletRequest = handleRequest;
				}
			}
			boolean bAPI = LoginUtils.isAPI(request);
			// The access-token parameter is consulted only when the share step gave no session,
			// and any id it yields marks the request as an API call.
			if (globalSessionId == null) {
				globalSessionId = getSessionIdByAccessToken(request, path, globalSessionId);
				if (globalSessionId != null) {
					bAPI = true;
				} // 带accessToken参数时按API处理
			}
			if (bAPI) { // 使用accessToken
				// For API requests a header token wins over every id found so far, including the
				// share or parameter one.
				String sHeaderAccess_Token = getHeaderAccessToken(request);
				if (sHeaderAccess_Token != null) {
					globalSessionId = sHeaderAccess_Token;
				}
				if (request.getParameter(REDIRECT) != null) {
					SessionManager.copySession(request, response, globalSessionId);
				}
			}

			// 从cookie中获取sessionId
			if (globalSessionId == null) {
				// The session cookie is the fallback when share, parameter and header gave
				// nothing.
				globalSessionId = LoginUtils.getKDCookieValue(request);
			}

			// A dropped cookie session leaves the id null, so third-party, encrypted-link and
			// auth-code sources below can still supply one.
			if (!SessionUtils.verifyCookieSession(request, globalSessionId)) {// 防SESSION固定攻击，校验cookie中的session
				globalSessionId = null;
			}

			if (globalSessionId != null && !request.getRequestURI().contains("/share/")) { // share的访问不在此处校验
				// Sessions created by a no-code share carry a "nocode_share" marker; outside share
				// URLs they are kept only when the request names a noCodeShareId.
				String shareIdCache = CacheLoginData.getAttribute("nocode_share", globalSessionId);

				if (shareIdCache != null) { // 分享产生的session，非分享请求时不使用
					if (checkNoCodeShare(request)) {
						globalSessionId = null;
					}
				}
			}

			// Third-party app authentication may replace the session id; an empty id from it keeps
			// the current one.
			AuthenResult authenResult = getThirdAuthticationResult(request, response, globalSessionId);
			if (StringUtils.isNotEmpty(authenResult.getSessionId())) {
				globalSessionId = authenResult.getSessionId();
			}
			SessionDAO sessionDAO = authenResult.getSessionDao();
			Map<String, String> sessionInfo = authenResult.getSessionInfo();
			if (globalSessionId != null) {
				// The session must also pass the third-party app token check, otherwise it is
				// discarded and the next sources are tried.
				boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(sessionDAO, sessionInfo, globalSessionId);
				if (!isAvailable) {
					globalSessionId = null;
				}
			}

			AuthMethodEnum authMethodEnum = null;
			// 解析加密过的用户信息
			if (globalSessionId == null) {
				globalSessionId = EncreptSessionUtils.decryptSessionId(request);
				// "-1" means an encrypted file link that could not be accepted; the request ends
				// with a JSON message.
				if ("-1".equalsIgnoreCase(globalSessionId)) {
					String sMsg = ResManager.loadKDString("无效的文件访问。", "LoginFilter_0", BOS_LOGIN);
					ActionUtil.writeResponseJson(response, sMsg);
					return;
				} else if (StringUtils.isNotEmpty(globalSessionId)) {
					// The recorded auth method is later stored into the SessionInfo by
					// wrapSessionInfo.
					authMethodEnum = AuthMethodEnum.GUEST_KDEDCBA;
				}
			}

			// 认证码
			if (globalSessionId == null && StringUtils.isNotBlank(request.getParameter(KD_AUTH_CODE))) {
				// A result with a blank session id leaves both the id and the auth method
				// untouched.
				Map<String, Object> authCodeResult = getSessionIdFromCode(request, response);
				if (authCodeResult != null && StringUtils.isNotBlank((String) authCodeResult.get("sessionId"))) {
					authMethodEnum = (AuthMethodEnum) authCodeResult.get(AUTH_METHOD);
					globalSessionId = (String) authCodeResult.get("sessionId");
				}
			}

			// add message sessionId
			if (globalSessionId == null && LoginUtils.isSupportedKDEMessage()) {
				// Same "-1" convention as the file link above, but for message links; a valid id
				// is copied onto the response.
				globalSessionId = EncreptSessionUtils.decryptMessageLoginSessionId(request);
				if ("-1".equalsIgnoreCase(globalSessionId)) {
					String sMsg = ResManager.loadKDString("无效的短信访问。", "LoginFilter_1", BOS_LOGIN);
					ActionUtil.writeResponseJson(response, sMsg);
					return;
				} else if (!kd.bos.util.StringUtils.isEmpty(globalSessionId)) {
					SessionManager.copySession(request, response, globalSessionId);
				}
			}

			if (globalSessionId == null) {
				// Token-encrypted links are the last link-based source; a found id is copied onto
				// the response.
				globalSessionId = EncreptSessionUtils.decryptTokenSessionId(request);
				if (kd.bos.util.StringUtils.isNotEmpty(globalSessionId)) {
					SessionManager.copySession(request, response, globalSessionId);
				}
			}

			// 是否需要强制由无权限角色登录
			boolean isGuestPerm = false;
			// A WSDL request without a session is served under the guest role.
			if ((globalSessionId == null) && needWsdl) {
				isGuestPerm = true;
			}
			// 是否是无权限角色
			boolean isGuestUser = LoginUtils.isGuestUser(sessionDAO, globalSessionId);
			// 如果globalSessionId=null,表示先校验是否需要强制返回无权限
			if ((globalSessionId == null) && (!isGuestPerm)) {
				// Without a session, the API guest check decides whether the request may still
				// proceed as guest.
				isGuestPerm = LoginUtils.isAPIByGuestUser(servletRequest, response, sessionDAO, globalSessionId);
			} else {
				// An API call that arrives on a guest session loses that session unless the API
				// guest check allows guest API access.
				if (bAPI) {
					boolean isGuestApi = LoginUtils.isAPIByGuestUser(servletRequest, response, sessionDAO,
							globalSessionId);
					if (isGuestUser && !isGuestApi) {
						globalSessionId = null;
					}
				}
				// 是否需要重置掉无权限角色session,重置后由无权限角色登录或者API校验IP
				if ((globalSessionId != null) && (isGuestUser) && (isResetGuestSession(request, globalSessionId))) {
					globalSessionId = null;
					isGuestPerm = LoginUtils.isAPIByGuestUser(servletRequest, response, sessionDAO, globalSessionId);
				}
			}
			// 退出第三方登录时删除缓存
			AllSSOHandler.handleLogoutLogic(request);

			// 无权限角色登录
			boolean isDo = request.getRequestURI().contains(".do");
			// Automatic guest login is tried only for browser page requests: no session, no guest
			// permission yet, not API and not a ".do" action.
			if ((globalSessionId == null) && (!isGuestPerm) && !bAPI && !isDo) {
				globalSessionId = LoginUtils.loginByGuestUser(request, response);
				isGuestPerm = LoginUtils.isLoginByGuestUser(request, response);
			}

			// 处理 SSO
			if (!isGuestPerm) {
				globalSessionId = tryCreateSessionForSSO(request, response, globalSessionId);
			}

			// wps/onlyoffice 回调及 /ai/h5 直接放行
			if (wpsFilterHandler(request) || path.contains("/ai/h5")) {
				filterChain.doFilter(request, response);
				return;
			}

			// The media handler may fully answer the request using the resolved session.
			if (MediaHandler.executeHandler(request, response, filterChain, globalSessionId)) {
				return;
			}
			// api 请求，token无效直接返回
			if (bAPI && (globalSessionId == null) && (!isGuestPerm)) {
				String sLoginJson = getUnauthorizedData(request);
				ActionUtil.writeResponseJson(servletResponse, sLoginJson);
				return;
			}

			// Guest handling applies when either the session belongs to the guest role or guest
			// permission was granted above.
			boolean needGuest = isGuestUser || isGuestPerm;
			// 用无权限角色登录时需要判断当前用户是否有权限访问当前页面
			boolean noGuestFormPerm = judgeGuestFormPermission(request, response, needGuest, sessionDAO,
					globalSessionId);
			// 无表单权限，已处理
			if (noGuestFormPerm) {
				return;// 处理完毕后直接返回。
			}
			// 判断是否需要强制校验IP,如果携带access_token 则需要验证token的有效性
			boolean isWebService = request.getServletPath().contains("/kws");
			if (isWebService && !needGuest) {
				// When web-service sessions are ignored, a request without a session is simply
				// served as guest.
				if (LoginUtils.getIgnoreWS()) {
					// 忽略session，忽略ip则直接由无权限用户处理
					if (globalSessionId == null) {
						isGuestPerm = true;
					}
				} else {
					// 不忽略ws，除wsdl
					request.getQueryString();
					// For non-WSDL web-service calls the id is replaced by the web-service access
					// token, discarding any id found earlier, and then validated like an app
					// token.
					if (!needWsdl) {
						globalSessionId = LoginUtils.getWebServiceAccessToken(request);
						boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(sessionDAO, sessionInfo, globalSessionId);
						if (!isAvailable) {
							globalSessionId = null;
						}
					}
				}
			} // if end

			String appId = getAPPId(request);
			// The login type needs the appId, so both are derived before the session branch.
			LoginType loginType = getLoginType(request, path, appId);

			String tenantId = null;
			String sandboxId = null;

			boolean bAjax = isAjax(request);
			// Stays true unless isAllowAccess rejects the session; handleAuthFail uses it to
			// choose between timeout responses and the login page.
			boolean isAllowAccess = true;
			if (globalSessionId != null && !isGuestPerm) {
				// Share anchors and face login are answered with a redirect before the session is
				// examined.
				if (isNeedRedirect(response, request)) {
					return;
				}
				// The session map is reloaded fresh from the DAO, replacing the partial map left
				// by the third-party step.
				sessionInfo = getSessionMap(globalSessionId);
				isAllowAccess = isAllowAccess(sessionInfo, path, request, globalSessionId);
				if (sessionInfo != null && sessionInfo.size() > 0 && isAllowAccess) {

					tenantId = sessionInfo.get("tenantId");
					String userId = sessionInfo.get("userId");
					// 如果不是外联系统的API访问，校验Session防止CSRF攻击
					// userId != -1表示不是游客访问, 游客访问不需要校验csrf
					if (isNeedCheck(isWebService, bAPI, needGuest, userId)
							&& !LoginUtils.chekCSRF(request, sessionInfo.get("kdCsrfToken"))) {
						SecurityUtils.checkCsrf(request, response, ResManager.loadKDString(
								"系统检测到CSRF攻击，请重新登录系统。", "LoginFilter_31", BOS_LOGIN));
						return;
					}

					// The same-source IP check uses the same condition and is never done for
					// web-service calls.
					if (isNeedCheck(isWebService, bAPI, needGuest, userId) && !isWebService) {
						// 校验IP确认是不是同一来源使用该Session ID访问
						if (!LoginUtils.chekIP(request, sessionInfo.get("loginIP"))) {
							SecurityUtils.checkCsrf(request, response, ResManager.loadKDString(
									"系统检测到您的IP地址已发生变化，请重新登录系统。", "LoginFilter_30", BOS_LOGIN));
							return;
						}
					}
					// 将vscode的session与当前session关联
					String vscodeSessionId = request.getParameter("vscodeSessionId");
					// A vscodeSessionId parameter links that session to this one by storing this
					// id as its "pcSessionId".
					if(org.apache.commons.lang3.StringUtils.isNotBlank(vscodeSessionId)) {
						SessionDAO sessionDAOTmp = SessionDAOFactory.getSessionDAO(vscodeSessionId);
						sessionDAOTmp.setAttribute("pcSessionId", globalSessionId);
					}
					// A session needs both tenantId and userId to count as authenticated.
					if (tenantId != null && userId != null) {
						SessionInfo si = wrapSessionInfo(sessionInfo, request, authMethodEnum);
						handleAuthSuccess(servletResponse, filterChain, response, request, servletRequest, path,
								globalSessionId, si, appId, loginType);
						return;
					}
					// session错误
					else {
						// A session missing tenant or user gets a specific error for Ajax, API or
						// web-service calls; plain page requests fall through to the guest and
						// failure handling below.
						if (bAjax) {
							outputAjaxSessionError(servletResponse);
							return;
						} else if (bAPI) {
							outputAPISessionError(servletResponse);
							return;
						} else if (isWebService) {
							loginManage.outputWebServiceSessionErroror(servletResponse);
							return;
						}
					}
				}
			}

			if (isGuestPerm) {
				// sandboxId is still null here, so the guest SessionInfo carries no sandbox.
				SessionInfo si = getGuestSessionData(request, sandboxId);
				// An existing guest session id is reused; any other id is replaced by a guest
				// session id.
				if (!LoginUtils.isGuestSessionId(globalSessionId)) {
					globalSessionId = LoginUtils.getGuestGloalSessionId(request, response, bAPI, noGuestFormPerm);
				}
				RequestContextCreator.create(request, globalSessionId, si);
				if (LoginUtils.isIndexHTML(request)) {
					LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));
					return;
				} else if (!LoginUtils.isHandledUrlMap(request, response)) {
					filterChain.doFilter(servletRequest, servletResponse);
				}
				return;
			} // if (isGuestPerm) end

			// Reached when no session was accepted and guest access does not apply.
			handleAuthFail(servletResponse, filterChain, response, request, servletRequest, path, bAPI, authenResult,
					isWebService, appId, loginType, tenantId, bAjax, isAllowAccess);

		} catch (KDException ex) {
			// Wrong-account errors are expected and not logged; every KDException is answered as a
			// bad request with its own message.
			if (!LoginErrorCode.loginWrongAccountException.getCode().equals(ex.getErrorCode().getCode())) {
				logger.info("LoginFilter#doFilter", ex);
			}
			writeException(response, request, HttpStatusCode.BAD_REQUEST, ex);
		} // KDException 代表业务内部有明确的提示信息。
		catch (Throwable e) {
			logger.info("LoginFilter#doFilter", e);
			KDException bizException = new KDException(LoginErrorCode.loginBizException, e.getMessage());
			writeException(response, request, HttpStatusCode.INTERNAL_SERVER_ERROR, bizException);
		} // end
	}

	/**
	 * wps在线编辑器与onlyoffice保存文档时的回调请求，无法获取登录身份信息，
	 * 这里按来源ip过滤，放行在线编辑器的保存请求。
	 */
	@SuppressWarnings("deprecation")
	private boolean wpsFilterHandler(HttpServletRequest request) {
		// Only the onlyoffice v1 and v3 third-party attachment paths are considered; every other
		// request returns false at once.
		if (request.getRequestURI().contains("/attachment/v1/3rd/file/onlyoffice")
				|| request.getRequestURI().contains("/attachment/v3/3rd/")) {
			logger.info("getAccountId=>" + RequestContext.get().getAccountId());
			// For v3 callbacks the account named in the X-User-Query header replaces the current
			// request context when it differs.
			if (request.getRequestURI().contains("/attachment/v3/3rd/")) {
				String accountIdByWps = getIdentifyParam(request);
				if (org.apache.commons.lang3.StringUtils.isNotBlank(accountIdByWps)
						&& !RequestContext.get().getAccountId().equals(accountIdByWps)) {
					logger.info("accountIdByWps=>" + accountIdByWps);
					Account account = LoginAccountFactory.createInstanceByCustom(accountIdByWps, request).getAccount();
					LoginUtils.createGuestRequestContext(request, account);
				}
			}
			logger.info("getAccountId after=>" + RequestContext.get().getAccountId());
			// Allowed callback sources come from the public file-server parameters.
			Map<String, Object> params = ((IParameterReaderService) ServiceSvcFactory
					.getService(IParameterReaderService.class)).loadPublicParameterFromCache("bos_fileserverconfig");
			String wpsv3serveraddress = (String) params.get("wpsv3serveraddress");
			String onlyofficedeployaddress = (String) params.get("onlyofficedeployaddress");
			String remoteHost = NetAddressUtils.getRemoteHost(request);
			String[] ips = remoteHost.split(",");
			List<String> ipList = Arrays.asList(ips);
			if (isForWpsV3(wpsv3serveraddress, ipList)) {
				return true;
			} else if (isForOnlyoffice(onlyofficedeployaddress, ipList)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Extracts accountId from a query-style header: "accountId=42&x=1" gives "42"; pairs without
	 * exactly one '=' are skipped, a later accountId wins, and an empty string means none.
	 */
	private static String getIdentifyParam(HttpServletRequest request) {
		String identifyParam = request.getHeader("X-User-Query");
		logger.info("wps v3 get custom param is:" + identifyParam);
		String accountId = "";
		if (StringUtils.isNotEmpty(identifyParam)) {
			String[] params = identifyParam.split("&");
			for (String param : params) {
				String[] kv = param.split("=");
				if (kv.length == 2 && kv[0].equals(ACCOUNT_ID)) {
					accountId = kv[1];
				}
			}
		}
		return accountId;
	}

	/**
	 * Delegates to ipHandleFilter with the onlyoffice deploy address list.
	 */
	private boolean isForOnlyoffice(String onlyofficedeployaddress, List<String> ips) {
		boolean ipHandleFilter = ipHandleFilter(onlyofficedeployaddress, ips);
		if (ipHandleFilter) {
			return true;
		}
		return false;
	}

	/**
	 * Delegates to ipHandleFilter with the WPS v3 server address list.
	 */
	private boolean isForWpsV3(String wpsv3serveraddress, List<String> ips) {
		boolean ipHandleFilter = ipHandleFilter(wpsv3serveraddress, ips);
		if (ipHandleFilter) {
			return true;
		}
		return false;
	}

	private boolean ipHandleFilter(String address, List<String> ips) {
		if (org.apache.commons.lang3.StringUtils.isBlank(address)) {
			return false;
		}
		for (String ip : address.split(",")) {
			if (ips.contains(ip)) {
				return true;
			}
		}
		return false;
	}

	private ServletRequest getRequestWrapper(HttpServletRequest request) throws IOException {
		// A "kd-transfer-encoding: original" header selects the KDFly wrapper; any other value
		// uses the standard wrapper.
		return "original".equalsIgnoreCase(request.getHeader("kd-transfer-encoding")) ? new KDFlyHttpServletRequestWrapper(request)
				: new KDHttpServletRequestWrapper(request);
	}

	/**
	 * Runs the new open-API authorization; false means "not handled, use the old token flow", true
	 * means the request was finished here, either after a failed check or after forwarding down
	 * the chain.
	 */
	protected boolean tryRedirectNewAccessToken(FilterChain filterChain, HttpServletRequest request,
			HttpServletResponse response, String realUrl) throws IOException, ServletException {
		if (!realUrl.startsWith("/kapi/")) {
			return false;
		}
		KDSignHttpServletRequestWrapper requestWrapperNew = new KDSignHttpServletRequestWrapper(request);
		ApiCommonResult<AuthResult> apiAuthResult = OpenApiServiceManager.getApiAuthorizeService().auth(requestWrapperNew,
				response, filterChain);
		// Only the OLD_VALIDWAY error code hands the request back to the old flow; every other
		// failure ends the request.
		if (!apiAuthResult.getStatus() && TokenErrorCode.OLD_VALIDWAY.getCode().equalsIgnoreCase(apiAuthResult.getErrorCode())) {
			return false; // 转向旧Token流程
		} else if (!apiAuthResult.getStatus()) {
			return true; // 认证失败，直接退出。
		}
		HandleResult result = new HandleResult();
		result.setAccountId(apiAuthResult.getData().getAccountId());
		Account currentCenter = LoginAccountFactory.createInstanceByCustom(apiAuthResult.getData().getAccountId())
				.getAccount();
		// An agent user id makes the ERP user record, loaded in the login language, replace the
		// user info from the auth result.
		Long agentUserId = apiAuthResult.getData().getAgentUserId();// 判断是否有代理身份。
		Map<String, String> userInfo = apiAuthResult.getData().getUserInfo();
		// Without an agent user, the auth result itself must carry user info.
		if (agentUserId == null && MapUtils.isEmpty(userInfo)) {
			throw new KDException(new ErrorCode(TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode(),
					ResManager.loadKDString("参数错误，用户不存在。", "LoginAPI_8", "bos-login")));
		}

		if (agentUserId != null) {// agent user取erp的用户信息。
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, agentUserId.toString(),
					lang.name());
		}
		if (MapUtils.isEmpty(userInfo)) {
			throw new KDException(new ErrorCode(TokenErrorCode.API_REQUEST_INVALID_PARAMETERS.getCode(),
					ResManager.loadKDString("您的账号在系统中不存在。", "LoginFilter_10", "bos-login")));
		}
		result.setUserInfo(userInfo);
		// An empty access token makes createRequestForLoadSession build a context from the user
		// info instead of loading a stored session.
		String globalSessionId = apiAuthResult.getData().getAccessToken();

		createRequestForLoadSession(request, apiAuthResult, result, currentCenter, userInfo, globalSessionId);

		// The signed wrapper is forwarded, not the original request.
		filterChain.doFilter(requestWrapperNew, response);
		return true;

	}

	/**
	 * With a token, the stored session is loaded into the request context; without one, an
	 * ApiContext and a SessionInfo are built from the auth data and the user record and registered
	 * under the id "-1".
	 */
	private void createRequestForLoadSession(HttpServletRequest request, ApiCommonResult<AuthResult> apiAuthResult,
			HandleResult result, Account currentCenter, Map<String, String> userInfo, String globalSessionId) {
		if (StringUtils.isNotEmpty(globalSessionId)) {
			SessionInfo sessionInfo = SessionUtils.getSessinInfoBySessionId(globalSessionId);
			RequestContextCreator.create(request, globalSessionId, sessionInfo, false);
		} else {
			ApiContext context = ApiContext.create();
			context.setAppNum(apiAuthResult.getData().getThirdAppNumber());
			context.setAppId(apiAuthResult.getData().getThirdId());
			ApiContext.set(context);
			SessionInfo si = new SessionInfo();
			if (currentCenter != null) {
				si.setTenantId(currentCenter.getTenantId());
			}

			// User record columns map onto the session: forgid to org, fid to user id, ftruename
			// to user name, fopenid to open id.
			si.setOrgId(userInfo.get("forgid"));
			si.setUserId(userInfo.get("fid"));
			si.setUserName(userInfo.get("ftruename"));
			si.setUserOpenId(userInfo.get("fopenid"));
			si.setUserType(userInfo.get("userType"));
			si.setLoginIP(NetAddressUtils.getRemoteHost(request));

			if (result.getLanguage() != null) {
				si.setLanguage(result.getLanguage().toString());
			}

			si.setUid(userInfo.get("fuid"));
			si.setClient(LoginClientEnum.API.getDesc());

			si.setAccountId(currentCenter.getAccountId());

			// The login time is formatted as "yyyy-MM-dd HH:mm:ss" in the server's default time
			// zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			si.setLoginTime(df.format(new Date()));
			// 标识API 调用方式
			si.setAuthType(result.getAuthType());
			// A non-blank auth type from the API result overrides the one from HandleResult.
			if (StringUtils.isNotBlank(apiAuthResult.getData().getAuthType())) {
				si.setAuthType(apiAuthResult.getData().getAuthType());
			}
			si.setApi3rdAppId(apiAuthResult.getData().getThirdId() + "");
			si.setApi3rdAppNum(apiAuthResult.getData().getThirdAppNumber());
			RequestContextCreator.create(request, "-1", si, false);
		}
	}

	/**
	 * 隐藏ticket
	 */
	private boolean hideTicket(HttpServletRequest request, HttpServletResponse response, String accountId) {
		// Works only when the ticket is cached for the account; the ticket is removed from the
		// query and the same page is requested again by redirect.
		boolean isHideTicket = false;
		String ticket = request.getParameter(HCODE_TICKET);
		if (StringUtils.isNotEmpty(ticket)) {
			try {
				String queryS = request.getQueryString();
				String path = request.getRequestURI();
				String ticketCache = CacheLoginData.getAttribute(accountId, ticket);
				if (StringUtils.isNotEmpty(ticketCache)) {
					isHideTicket = true;
					// Both "ticket=" and every occurrence of the ticket value are removed:
					// "a=1&ticket=abc" becomes "a=1&".
					queryS = queryS.replace("ticket=", "").replace(ticket, "");
					StringBuilder builder = new StringBuilder(RevProxyUtil.getURLContextPath(request));
					if (path.contains(MOBILE_HTML)) {
						builder.append("mobile.html");
					} else if (path.contains("/index.html")) {
						builder.append("index.html");
					} else if (path.contains("/integration/yzjShareOpen.do")) {
						builder.append("integration/yzjShareOpen.do");
					} else {
						// Paths other than mobile.html, index.html and yzjShareOpen.do keep the
						// ticket and are not redirected.
						isHideTicket = false;
					}
					if (isHideTicket) {
						builder.append("?").append(queryS);
						response.sendRedirect(builder.toString());
					}
				}
			} catch (Exception e) {
				// Any failure, including the redirect, is only logged and the method keeps its
				// current result.
				logger.info(e.getMessage());
			}
		}
		return isHideTicket;
	}

	/**
	 * 用户用无权限角色登录时需要判断当前用户是否有权限访问当前页面，无权限时跳转登录页并返回true。
	 */
	private boolean judgeGuestFormPermission(HttpServletRequest request, HttpServletResponse response,
			boolean isGuestUser, SessionDAO sessionDAO, String globalSessionId) throws IOException {
		// Returns true only when it has already sent a login redirect because a guest may not open
		// the requested form.
		boolean isHandle = false;
		String form = request.getParameter("form");
		if (StringUtils.isEmpty(form)) {
			form = request.getParameter("formId");
		}
		String billFormId = request.getParameter("billFormId");

		if (StringUtils.isEmpty(form)) {
			if (LoginUtils.isRootPage(request) && !LoginUtils.isIincludePageId(request)) {
				// The root page without a page id stands for the main console form.
				form = "pc_main_console";
			}
		}
		// Requests that name no form, or sessions that are not guest, are never blocked here.
		if (StringUtils.isEmpty(form)) {
			return false;
		}
		if (!isGuestUser) {
			return false;
		}
		boolean hasRight = isHasRight(request, globalSessionId, form, billFormId);
		if (!hasRight) {
			String url = "";
			if (isMobile(request)) {
				url = "mobile.html";
			} else {
				url = "index.html";
			}
			// The login page target keeps the original query, e.g. "index.html?form=x", so the
			// user returns to the same form after logging in.
			url = RevProxyUtil.getURLContextPath(request) + url;
			String params = request.getQueryString();
			if (StringUtils.isNotEmpty(params)) {
				url += "?" + params;
			}
			final String tenantId = RevProxyUtil.getTenantId(request);
			Account currentCenter = LoginAccountFactory.createInstanceBySession(globalSessionId, Optional.of(tenantId)).getAccount();
			String plugin = currentCenter.getSsoPlugin();
			// Accounts with a third-party source and an SSO plugin get the unified login page;
			// others are sent to the default login redirect.
			if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
					&& StringUtils.isNotEmpty(plugin)) {// 统一登录
				loginManage.showLoginPage(request, response, url);
			} else {
				loginManage.redirectToYZJLogin(request, response, url);
			}
			isHandle = true;
		}
		return isHandle;
	}

	/**
	 * Builds the guest SessionInfo with fixed values: user id and uid "-1", user type "1", login
	 * org "0", and the login language of the request.
	 */
	private SessionInfo getGuestSessionData(HttpServletRequest request, String sandboxId) {
		SessionInfo si = new SessionInfo();

		String tenantId = RevProxyUtil.getTenantCode(request);
		si.setTenantId(tenantId);
		si.setSandboxId(sandboxId);
		si.setUserId("-1");
		si.setUserName("Guest");
		si.setUserOpenId("");
		si.setUserType("1");
		si.setYzjAppId("");
		si.setYzjAppTicket("");
		si.setLanguage(LoginLangUtils.getLoginLanguage(request).toString());// 游客使用登录语言
		si.setUid("-1");
		Account currentCenter = LoginAccountFactory.createInstanceByHttpRequest(request, Optional.empty()).getAccount();
		si.setAccountId(currentCenter.getAccountId());
		String loginType = request.getParameter("logintype");
		String lType = LoginClientEnum.WEB.getDesc();
		// The client is MOBILE only when the logintype parameter is "mobile", ignoring case;
		// anything else is WEB.
		if ("mobile".equalsIgnoreCase(loginType)) {
			lType = LoginClientEnum.MOBILE.getDesc();
		}
		si.setClient(lType);
		si.setLoginOrg("0");
		return si;
	}

	/**
	 * Parameters are tried in order client_id, appid, appId; the first non-empty one wins,
	 * otherwise the last one read is returned.
	 */
	public String getAPPId(HttpServletRequest request) {
		String appId = request.getParameter("client_id");
		if (StringUtils.isEmpty(appId)) {
			appId = request.getParameter("appid");
			if (StringUtils.isEmpty(appId)) {
				appId = request.getParameter("appId");
			}
		}
		return appId;
	}

	/**
	 * The "accessToken" header wins; the "access_token" header is the fallback.
	 */
	public String getHeaderAccessToken(HttpServletRequest request) {
		String sHeaderAccess_Token = request.getHeader("accessToken");
		if (StringUtils.isEmpty(sHeaderAccess_Token)) {
			sHeaderAccess_Token = request.getHeader(GLOBAL_COOKIE_ACCESS_TOKEN_KEY);
		}
		return sHeaderAccess_Token;
	}

	/**
	 * API请求session数据错误时返回信息
	 */
	private void outputAPISessionError(ServletResponse servletResponse) throws IOException {
		// The API session error uses error_code 1, so clients tell it apart from the Ajax variant.
		Map<String, Object> mpErr = new HashMap<>();
		mpErr.put(SUCCESS, false);
		mpErr.put(ERROR_CODE, 1);
		mpErr.put(ERROR_DESC, ResManager.loadKDString("session数据不正确，请联系系统管理员。 ", "LoginFilter_5",
				BOS_LOGIN));
		String sLoginJson = JSONUtils.toString(mpErr);
		ActionUtil.writeResponseJson(servletResponse, sLoginJson);
	}

	/**
	 * Ajax请求session错误时返回信息
	 */
	private void outputAjaxSessionError(ServletResponse servletResponse) throws IOException {
		// The Ajax session error uses error_code 100.
		Map<String, Object> mpErr = new HashMap<>();
		mpErr.put(SUCCESS, false);
		mpErr.put(ERROR_CODE, 100);
		mpErr.put(ERROR_DESC, ResManager.loadKDString("Ajax session错误，请联系系统管理员。 ", "LoginFilter_14",
				BOS_LOGIN));
		String sLoginJson = JSONUtils.toString(mpErr);
		ActionUtil.writeResponseJson(servletResponse, sLoginJson);
	}

	/**
	 * 是否ajax请求
	 */
	private boolean isAjax(HttpServletRequest request) {
		boolean returnAjax = false;
		String requestType = request.getHeader("x-requested-with");
		String ajaxHeader = request.getHeader(AJAX_HEADER);

		// Either the standard X-Requested-With value or an "ajax: true" header marks the request
		// as Ajax.
		if (XML_HTTP_REQUEST.equalsIgnoreCase(requestType) || "true".equalsIgnoreCase(ajaxHeader)) {
			returnAjax = true;
		}
		return returnAjax;
	}

	/**
	 * @description: SSO获取SessionId
	 */
	private String tryCreateSessionForSSO(HttpServletRequest request, HttpServletResponse response,
			String globalSessionId) {
		// DONOTHING keeps the current id, SET replaces it, RESET logs out and clears it, and any
		// other type fails with a system error.
		SSOAuthResult ssoAuthResult = loginSSOInterceptor(request, response, globalSessionId);
		if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.DONOTHING) {
			return globalSessionId;
		} else if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.SET) {
			return ssoAuthResult.getSessionId();
		} else if (ssoAuthResult.getType() == SSOAuthResult.SSOSessionType.RESET) {
			loginoutForSession(request, response);
			return null;
		} else {
			throw new KDException(LoginErrorCode.systemError);
		}
	}

	private SSOAuthResult loginSSOInterceptor(HttpServletRequest request, HttpServletResponse response,
			String globalSessionId) {
		try {
			ISSOAuth ssoAuth = new SSOAuth(request, response);
			// An existing session is re-checked with retryAuth; without one a fresh SSO auth is
			// attempted.
			if (globalSessionId != null) {
				return ssoAuth.retryAuth(globalSessionId);
			} else {
				return ssoAuth.auth();
			}
		} catch (KDException e) {
			// SSO-specific errors are turned into DONOTHING so the request continues with its
			// current id; other errors propagate.
			if (SSOErrorCode.match(e.getErrorCode())) {
				return SSOAuthResult.donothing();
			}
			throw e;
		}
	}

	/**
	 * 退出登录
	 */
	private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 第三方SSO登出
		if (loginoutForSession(request, response)) {
			return;
		}

		String mainWebSite = RevProxyUtil.getURLContextPath(request);
		String redirectPage = request.getParameter(KEY_REQUEST_REDIRECT);
		redirectPage = URLUtils.checkRedirectUrl(request, redirectPage);
		// Standalone mode always returns to the site root, ignoring the redirect parameter.
		if (isStandLone()) {
			response.sendRedirect(String.format("%s", mainWebSite));
		} else if (isRedirectMobileLogin(request)) {
			String redirect = request.getParameter(KEY_REQUEST_REDIRECT);
			redirect = URLUtils.checkRedirectUrl(request, redirect);
			// Mobile logout goes to login-mobile.html, passing on the checked redirect when
			// present.
			String url = String.format("%slogin-mobile.html", mainWebSite);
			if (StringUtils.isNotEmpty(redirect)) {
				url += "?redirect=" + redirect;
			}
			response.sendRedirect(url);
		} else if (LoginUtils.isMCSystem()) {
			// MC环境：无redirectPage时跳转login-mc.html，否则跳转到redirectPage
			if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
				response.sendRedirect(String.format("%slogin-mc.html", mainWebSite));
			} else {
				response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
			}
		} else {
			if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
				response.sendRedirect(String.format("%slogin.html", mainWebSite));
			} else {
				response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
			}
		}
	}

	/**
	 * Returns true only when the third-party SSO logout has taken over the response; false leaves
	 * the redirect to the caller.
	 */
	private boolean loginoutForSession(HttpServletRequest request, HttpServletResponse response) {
		String globalSessionId = LoginUtils.getKDCookieValue(request);

		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		// The apptype and client attributes are read before removeSessionId runs, so the
		// online-user logout gets the values the session held.
		Map<String, String> attributes = sessionDAO.getAttributesAsMap("apptype", "client");
		attributes.put(SESSION_ID, globalSessionId);

		String accountId = "";
		String tenantId = RevProxyUtil.getTenantCode(request);
		// removeSessionId returns the account id used below to find the SSO plugin.
		accountId = new LoginManage().removeSessionId(request, response, globalSessionId, accountId, tenantId);
		onlineUserLogout(attributes);

		Account currentCenter = LoginAccountFactory.createInstanceByCustom(accountId, request).getAccount();
		String plugin = currentCenter.getSsoPlugin();

		if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
				&& StringUtils.isNotEmpty(plugin)) {// 统一登录
			boolean needExe = true;
			// When SSO allows local login and the session is flagged in the cache, the redirect
			// back to third-party logout is skipped.
			if (LoginUtils.isSupportLoginUnderSSO(currentCenter)) {
				String cacheValue = CacheLoginData.getAttribute("",
						LoginUtils.getSSOSupportCachkey(globalSessionId, currentCenter.getAccountId()));
				if (StringUtils.isNotEmpty(cacheValue)) {// 此时不回跳第三方登出。
					needExe = false;
				}
			}
			if (needExe) {
				// The SSO plugin name is looked up as a bean and builds the callback address for
				// the third-party logout.
				ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);
				String site = sso.getERPCallback(request, tenantId, currentCenter.getAccountId());
				sso.callTrdSSOLogin(request, response, site);
				return true;
			}
		}

		return false;
	}

	/**
	 * A failure in online-user bookkeeping is logged so it never blocks the logout.
	 */
	private void onlineUserLogout(Map<String, String> attributes) {
		try {
			OnlineUserUtil.logout(attributes);
		} catch (Exception e) {
			logger.error("onlineUser===>" + e.getMessage());
		}
	}
	/**
	 * 独立版本
	 */
	private boolean isStandLone() {
		return LoginType.STANDALONE == initloginType;
	}

	@Override
	public void destroy() {
	}

	/**
	 * Mobile means yzjShareOpen.do with device=mob, the light-app entrance, or a servlet path
	 * containing "/mobile.html" in any case.
	 */
	private boolean isMobile(HttpServletRequest request) {
		String path = request.getRequestURI();
		boolean isMobile = (path.contains("/integration/yzjShareOpen.do") && "mob".equals(request.getParameter("device")))
				|| path.contains(QING_LAPP_ENTRANCE_DO);
		if (Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase(Locale.ENGLISH))) {
			isMobile = true;
		}
		return isMobile;
	}

	/**
	 * Carries both the newer keys (errorCode "401", status, message) and the older
	 * success/error_code/error_desc keys; the HTTP status itself is not set here.
	 */
	private String getUnauthorizedData(HttpServletRequest request) throws IOException {
		Map<String, Object> mpErr = new HashMap<>(8);
		mpErr.put("errorCode", "401");
		mpErr.put("status", false);
		mpErr.put("message", ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", BOS_LOGIN));
		// 兼容老版本
		mpErr.put(SUCCESS, false);
		mpErr.put(ERROR_CODE, 1);
		mpErr.put(ERROR_DESC, ResManager.loadKDString("未经授权的访问。 ", "LoginFilter_2", BOS_LOGIN));
		return JSONUtils.toString(mpErr);
	}

	/**
	 * userId "-1" never needs checks; otherwise checks run only when the call is neither API, web
	 * service nor guest, e.g. a browser user with all three false returns true.
	 */
	private boolean isNeedCheck(boolean isWebService, boolean bAPI, boolean needGuest, String userId) {
		// 1、如果是游客访问，则不校验csrf
		if ("-1".equals(userId)) {// 游客时，不做CSRF攻击校验
			return false;
		}
		return !(bAPI) &&// APP类工具访问，不做阻止
				!(isWebService) &&// 外联系统访问，不做阻止
				!(needGuest); // 无权需要访问的，不校验csrf
	}

	/**
	 * True when neither the noCodeShareId header nor parameter is present, which makes the caller
	 * drop a share-created session.
	 */
	private boolean checkNoCodeShare(HttpServletRequest request) {
		String noCodeShareId = request.getHeader("noCodeShareId");
		if (StringUtils.isEmpty(noCodeShareId)) {
			noCodeShareId = request.getParameter("noCodeShareId");
		}
		return StringUtils.isEmpty(noCodeShareId);
	}

	/**
	 * Paths are matched by substring, so "/auth/" anywhere in the URI qualifies; /kws/loginService
	 * is whitelisted only for non-WSDL calls.
	 */
	private boolean isWhiteListPath(String path, boolean needWsdl) {
		// 包含以下路径都放行。
		boolean isWhiteListPath = path.contains("/auth/") || path.contains("/api/login.do") || path.contains("/api/getAppToken.do")
				|| path.contains("/api/logout.do") || path.contains("/api/upgradeLogin.do") || path.contains("/api/mcpLogin.do")
				|| path.contains("/api/mcpExchangeToken.do") || path.contains("/api/tripsi/") || path.endsWith("/login-mc.html")
				|| (path.contains("/kws/loginService") && !needWsdl) || path.contains("/api/login/getUserLanguage.do")
				|| path.contains("/privacyPolicy/document.html") || path.contains("/nocode/getAccessToken.do")
				|| path.contains("/privacyPolicy/documentEnUs.html") || path.contains("/privacyPolicy/documentGlobalDeploy.html");

		// The four excluded /auth/ endpoints still go through the full session handling.
		if (isWhiteListPath && isExcludeWhiteListPath(path)) {
			return false;
		}
		return isWhiteListPath;
	}

	private boolean isExcludeWhiteListPath(String path) {
		// 以下四个接口不放行
		if (path.endsWith("/auth/yzjSwitchTenant.do") || path.endsWith("/auth/yzjChatCallbackAction.do")
				|| path.endsWith("/auth/getAppTrdAuthData.do") || path.endsWith("/auth/getWeixinData.do")) {
			return true;
		}
		return false;
	}

	/**
	 * 通过认证码获取sessionId
	 *
	 * @param request
	 * @return
	 */
	private Map<String, Object> getSessionIdFromCode(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>(8);
		String sessionId = null;
		try {
			String code = request.getParameter(KD_AUTH_CODE);
			if (StringUtils.isBlank(code)) {
				return null;
			}
			Map<String, String> map = CacheLoginData.getAttributes("kd_auth_access_code", code);
			if (map != null && map.size() > 0) {
				if (map.get(SESSION_ID) != null) {
					sessionId = map.get(SESSION_ID);
					SessionManager.copySession(request, response, sessionId);
					CacheLoginData.remove("kd_auth_access_code", code);
				}
				// An access-code entry without a sessionId still returns a map, but its null id
				// makes the caller ignore it.
				result.put(SESSION_ID, sessionId);
				result.put(AUTH_METHOD, AuthMethodEnum.AUTH_CODE);
				return result;
			} else {
				sessionId = getOldGuestSession(code, request);
				if (StringUtils.isNotBlank(sessionId)) {
					result.put(SESSION_ID, sessionId);
					result.put(AUTH_METHOD, AuthMethodEnum.GUEST_AUTH_CODE);
					return result;
				}
				sessionId = getGuestSession(code, request);
				if (StringUtils.isNotBlank(sessionId)) {
					result.put(SESSION_ID, sessionId);
					result.put(AUTH_METHOD, AuthMethodEnum.GUEST_AUTH_CODE);
					return result;
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return result;
	}

	/**
	 * Grants the guest session when the request parameter named in the cached map equals the
	 * stored value, either raw or URL-decoded, and counts down the remaining uses.
	 */
	private String getGuestSession(String code, HttpServletRequest request)
			throws UnsupportedEncodingException {
		Map<String, String> map = CacheLoginData.getAttributes(KD_AUTH_CODE_MAP, code);
		if (MapUtils.isEmpty(map)) {
			return null;
		}
		String paramName = map.get("paramName");
		String paramValue = map.get("paramValue");
		String times = map.get("allowUseTimes");
		String requestParamValue = request.getParameter(paramName);
		// A stored "a%20b" matches a request value of either "a%20b" or "a b".
		if (StringUtils.isBlank(paramValue) || (!paramValue.equals(requestParamValue) && !URLDecoder.decode(paramValue, "UTF-8").equals(requestParamValue))) {
			return null;
		}
		// 每次拿来使用的时候都减一次，如果直到减到零了清掉数据，默认是一次
		Integer allowUseTimes = Integer.parseInt(times) - 1;
		if (allowUseTimes.intValue() <= 0) {
			CacheLoginData.remove(KD_AUTH_CODE_MAP, code);
		} else {
			// The entry is re-saved with its remaining lifetime: an expireTimeStamp 30,500 ms
			// ahead gives 30 seconds; with no timestamp or 1,000 ms or less left, 120 seconds is
			// used.
			int expireTime = 120;
			String expireTimeStamp = map.get("expireTimeStamp");
			if (StringUtils.isNotBlank(expireTimeStamp)) {// 获取缓存剩余时间，重新设置的时候保存在原有时间上
				long remainingMillis = Long.parseLong(expireTimeStamp) - System.currentTimeMillis();
				if (remainingMillis > 1000L) {
					expireTime = (int) (remainingMillis / 1000);
				}
			}
			map.put("allowUseTimes", allowUseTimes + "");
			if (expireTime > 0) {
				CacheLoginData.setAttributes(KD_AUTH_CODE_MAP, code, map, expireTime);// 按剩余时间重新保存map
			}
		}
		String guestSessionId = "";
		RequestContext context = RequestContext.get();
		// Without an account in the context one guest session id is fetched directly; otherwise it
		// is cached per account for 600 seconds.
		if (context == null || kd.bos.util.StringUtils.isEmpty(context.getAccountId())) { // 单体登录
			guestSessionId = GuestUtiils.getGuestUserSessionId();
		} else { // 多中心登录场景，按账套缓存游客session
			String accountId = context.getAccountId();
			guestSessionId = CacheLoginData.getAttribute("kdedcbagetGuestSessionId", accountId);
			if (kd.bos.util.StringUtils.isEmpty(guestSessionId)) {
				guestSessionId = GuestUtiils.getGuestUserSessionId();
				CacheLoginData.setAttribute("kdedcbagetGuestSessionId", accountId, guestSessionId, 600);
			}
		}
		return guestSessionId;
	}

	/**
	 * Only API or web-service sessions opening the root, index, mobile, batch-invoke, getConfig or
	 * no-code pages are restricted, and only when the tenant property is set to something other
	 * than "true".
	 */
	private boolean isAllowAccess(Map<String, String> sessionInfo, String path, HttpServletRequest request,
                                  String globalSessionId) {
		try {
			String allowAccess = kd.bos.session.SystemPropertyUtils.getProptyByTenant("bos_svc_allow_token_access",
					RevProxyUtil.getTenantCode(request));
			if (StringUtils.isEmpty(allowAccess) || "true".equals(allowAccess)) {
				return true;
			}
			if (sessionInfo == null || sessionInfo.size() <= 0) {
				return true;
			}
			String userId = sessionInfo.get(USER_ID);

			if ("-1".equals(userId)) {
				return true;
			}
			String client = sessionInfo.get(CLIENT);
			if (!"webservice".equals(client) && !"api".equals(client)) {
				return true;
			}
			if (!(LoginUtils.isRootPage(request) || path.endsWith("/index.html") || path.endsWith("/mobile.html")
					|| LoginUtils.isBatchInvokeAction(request) || path.endsWith("/form/getConfig.do")
					|| path.contains("/nocode/"))) {
				return true;
			}
			// A cache entry for this session and account blocks access outright.
			String cacheStr = LoginUtils.getCacheKey(globalSessionId);
			String cacheVal = CacheLoginData.getAttribute(cacheStr, sessionInfo.get(ACCOUNT_ID));
			if (StringUtils.isNotEmpty(cacheVal)) {
				return false;
			}
			String api3rdAppId = sessionInfo.get("api3rdAppId");
			String accountId = "";
			if (sessionInfo.get(ACCOUNT_ID) != null) {
				accountId = sessionInfo.get(ACCOUNT_ID);
			}
			// Otherwise access needs a third-party app id whose app grants the user permission;
			// without one, or on any exception, access is denied.
			if (StringUtils.isNotEmpty(api3rdAppId)) {
				return AppsService.checkUserPermByAppId(AccountUtils.getCorrectAccount(accountId,RevProxyUtil.getTenantCode(request)),
						Long.parseLong(api3rdAppId), sessionInfo.get(USER_ID));
			}
			return false;
		} catch (Exception e) {
			logger.info("LoginFilter#isAllowAccess", e);
		}
		return false;
	}

	private boolean isStaticResource(HttpServletRequest request, String path) throws IOException, ServletException {
		boolean isDownloadPlugin = LoginUtils.isDownloadPlugin(request, path);
		// .js, .css and .jsx files and zhuanqu.html pass without login, except when the path is a
		// plugin download.
		if (!isDownloadPlugin && (path.endsWith(".js") || path.endsWith(".css")
				|| LoginUtils.isRootPathPage(request, new String[] { "zhuanqu.html" }) || path.endsWith(".jsx"))) {
			return true;
		}
		return false;
	}

	private boolean isNeedOutputHtml(HttpServletRequest request, HttpServletResponse response, String path)
			throws IOException {
		// login.html and login-mobile.html are rendered here only for root login pages; the
		// expired-share page is rendered for any matching path.
		if (LoginUtils.isRootLoginPage(request)) {
			if (path.contains("login.html")) {
				LoginUtils.outputString(response, LoginUtils.getLoginPage(request));
				return true;
			} else if (path.contains("login-mobile.html")) {
				LoginUtils.outputString(response, LoginUtils.getLoginMobilePage(request));
				return true;
			}
		}

		if (path.endsWith("nocode/shareExpired.html")) {
			LoginUtils.outputString(response, HtmlUtils.getShareExpiredPage(request));
			return true;
		}
		return false;
	}

	/**
	 * 校验游客是否有表单访问权限
	 */
	private boolean isHasRight(HttpServletRequest request, String globalSessionId, String form, String billFormId) {
		boolean hasRight = false;
		try {
			SessionInfo si = LoginUtils.getSessionInfoBySessionId(request, globalSessionId);
			if (si != null) {
				// The request context is built first so the form service call runs under the guest
				// session.
				RequestContextCreator.create(request, globalSessionId, si);
				Object formObject = DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", form);
				if (formObject instanceof Boolean) {
					hasRight = (boolean) formObject;
				}
				// 再校验billformId
				if (hasRight && StringUtils.isNotEmpty(billFormId)) {
					formObject = DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", billFormId);
					if (formObject instanceof Boolean) {
						hasRight = (boolean) formObject;
					}
				}
			}
		} catch (Exception e) {
			logger.error("调用FormService。checkGuestAccess 失败 ", e);
			hasRight = false;
		}
		return hasRight;
	}

	private Map<String, String> getSessionMap(String globalSessionId) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		return getSessionMap(sessionDAO);
	}

	/**
	 * Reads only the listed attributes; getSessionMap and wrapSessionInfo rely on these keys.
	 */
	private Map<String, String> getSessionMap(SessionDAO sessionDAO) {
		return sessionDAO.getAttributesAsMap("tenantId", "sandboxId", "language", USER_ID, "userName",
				"userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket", "kdCsrfToken", ACCOUNT_ID, "uid",
				"loginIP", "loginOrg", CLIENT, "accCompanyId", "api3rdAppId", "bizPartnerId");
	}

	/**
	 * 如果无权客户登录了，则需要判断当前session语言环境是否与请求的语言一致，切换语言需要重新登录
	 */
	private boolean isResetGuestSession(HttpServletRequest request, String globalSessionId) {
		Map<String, String> guestSessionMap = getSessionMap(globalSessionId);
		if (guestSessionMap != null) {
			String guestSessionLanguage = guestSessionMap.get("language");
			String requestLanguage = request.getParameter("language");
			if ((requestLanguage != null) && (!requestLanguage.equalsIgnoreCase(guestSessionLanguage))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the comma format "name,value,times"; fewer than three parts gives null, extra parts
	 * are ignored, and only an exact parameter match counts.
	 */
	private String getOldGuestSession(String code, HttpServletRequest request) {
		// 从缓存读取认证码
		String value = CacheLoginData.getAttribute(KD_AUTH_CODE, code);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		String[] values = value.split(",");
		if (values.length < 3) {
			return null;
		}
		String paramName = values[0];
		String paramValue = values[1];
		String times = values[2];
		if (StringUtils.isBlank(paramValue) || !paramValue.equals(request.getParameter(paramName))) {
			return null;
		}
		// 每次拿来使用的时候都减一次，如果直到减到零了清掉数据，默认是一次
		Integer allowUseTimes = Integer.parseInt(times) - 1;
		if (allowUseTimes.intValue() <= 0) {
			CacheLoginData.remove(KD_AUTH_CODE, code);
		} else {
			CacheLoginData.setAttribute(KD_AUTH_CODE, code,
					paramName + "," + paramValue + "," + allowUseTimes,
					120);
		}
		String guestSessionId = "";
		RequestContext context = RequestContext.get();
		if (context == null || kd.bos.util.StringUtils.isEmpty(context.getAccountId())) { // 单体登录
			guestSessionId = GuestUtiils.getGuestUserSessionId();
		} else { // 多中心登录场景，按账套缓存游客session
			String accountId = context.getAccountId();
			guestSessionId = CacheLoginData.getAttribute("kdedcbagetGuestSessionId", accountId);
			if (kd.bos.util.StringUtils.isEmpty(guestSessionId)) {
				guestSessionId = GuestUtiils.getGuestUserSessionId();
				CacheLoginData.setAttribute("kdedcbagetGuestSessionId", accountId, guestSessionId, 600);
			}
		}
		return guestSessionId;
	}

	private HttpServletResponseWrapper getHttpServletResponseWrapper(HttpServletResponse response) {
		return new HttpServletResponseWrapper(response);
	}

	private void setOperationContext() {
		OperationContext oc = new OperationContext();
		oc.setAppId(APP_SYS);
		OperationContext.set(oc);
	}

	/**
	 * Returns the parameter token only when the tenant allows it, the page is neither index nor
	 * nocode/home, and the token belongs to a user other than the cookie session's user; otherwise
	 * the passed id is returned unchanged.
	 */
	private String getSessionIdByAccessToken(HttpServletRequest request, String path, String globalSessionId) {
		if (LoginUtils.isAllowAcessToken(RevProxyUtil.getTenantCode(request)) && !LoginUtils.isIndexHTML(request)
				&& !path.endsWith("/nocode/home")) {
			String accessTokenId = LoginUtils.getParameterAccessToken(request);
			String sessionId = LoginUtils.getKDCookieValue(request);
			String oldUserId = LoginUtils.getUserIdFromSession(sessionId, true);
			if (StringUtils.isNotEmpty(accessTokenId)) {
				String newUserid = LoginUtils.getUserIdFromSession(accessTokenId, true);
				if (StringUtils.isNotEmpty(newUserid) && !newUserid.equals(oldUserId)) {
					return accessTokenId;
				}
			}
		}
		return globalSessionId;
	}

	/**
	 * Third-party app handling runs only when the app requires it; an existing session is reused
	 * if its account matches the accountId parameter and its user equals the third-party user's
	 * fid.
	 */
	private AuthenResult getThirdAuthticationResult(HttpServletRequest request, HttpServletResponse response,
                                                    String globalSessionId) {
		AuthenResult authenResult = new AuthenResult();
		Map<String, String> userInfo = new HashMap<String, String>(4);

		boolean needThirdAuthtication = thirdAppsService.isNeedThirdAppHandle(request);
		SessionDAO sessionDAO = null;
		Map<String, String> sessionInfo = null;
		if (globalSessionId != null && needThirdAuthtication) {
			String accountIdParameter = request.getParameter(ACCOUNT_ID);
			if (StringUtils.isNotEmpty(accountIdParameter)) {
				sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
				sessionInfo = getSessionMap(sessionDAO);
				// A differing accountId drops the session, so the third-party login below creates
				// a new one.
				if (!accountIdParameter.equals(sessionInfo.get(ACCOUNT_ID))) {
					// 账套不一致，不复用当前session
					globalSessionId = null;
					sessionDAO = null;
				}
			}
			if (globalSessionId != null) {
				String oldUserId = LoginUtils.getUserIdFromSession(sessionDAO, globalSessionId);// 從globalSessionId中得到userId
				if (StringUtils.isNotEmpty(oldUserId)) {
					userInfo = thirdAppsService.getThirdAppUserInfo(request);
					if (userInfo != null && oldUserId.equals(userInfo.get("fid"))) {// 認證已經通過
						needThirdAuthtication = false;
					}
				}
			}
		}
		if (needThirdAuthtication) {
			// The third-party session id, when non-empty, replaces the current id; the user info
			// passed on may be the one just fetched.
			String thirdSessionId = thirdAppsService.getThirdSessionId(request, response, userInfo);
			if (StringUtils.isNotEmpty(thirdSessionId)) {
				globalSessionId = thirdSessionId;
				logger.info("@@第三方轻应用的登录成功。");
			}
		}
		authenResult.setNeedThirdAuthtication(needThirdAuthtication);
		authenResult.setSessionDao(sessionDAO);
		authenResult.setSessionId(globalSessionId);
		authenResult.setSessionInfo(sessionInfo);
		return authenResult;
	}

	private RestApiResponse getRestApiResponseData(HttpStatusCode httpStatusCode, String message) {
		Map<String, Object> result = new HashMap<String, Object>(8);
		// error_code is written as a string, e.g. "400" for a bad request.
		result.put("error_code", httpStatusCode.getValue() + "");
		result.put("error_message", message);
		return new RestApiResponse(httpStatusCode, result);
	}

	private void writeException(HttpServletResponse response, HttpServletRequest request, HttpStatusCode httpStatusCode,
                                KDException e) throws IOException {
		// /kapi/v3/ calls get a REST response carrying the HTTP status; every other path gets the
		// login JSON with the exception's own code.
		if (request.getRequestURI().contains(KAPI_V_3_PREFIX)) {
			WebContext webContext = new WebContext(request, response);
			webContext.writeResponse(getRestApiResponseData(httpStatusCode, e.getMessage()));
		} else {
			ErrorCode code = e.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}

	/**
	 * Copies the session map into a SessionInfo; an empty orgId becomes "0", while a non-numeric
	 * one throws and ends in doFilter's generic error response.
	 */
	private SessionInfo wrapSessionInfo(Map<String, String> sessionInfo, HttpServletRequest request,
			AuthMethodEnum authMethod) {
		SessionInfo si = new SessionInfo();
		si.setTenantId(sessionInfo.get("tenantId"));
		si.setSandboxId(sessionInfo.get("sandboxId"));
		long orgId = 0;
		if (!StringUtils.isEmpty(sessionInfo.get("orgId"))) {
			orgId = Long.parseLong(sessionInfo.get("orgId"));
		}
		// 当前组织，可能为空
		si.setOrgId(String.valueOf(orgId));
		si.setUserId(sessionInfo.get(USER_ID));
		si.setUserName(sessionInfo.get("userName"));
		si.setUserOpenId(sessionInfo.get("userOpenId"));
		si.setUserType(sessionInfo.get("userType"));
		si.setLanguage(sessionInfo.get("language"));
		si.setUid(sessionInfo.get("uid"));
		si.setAccCompany(sessionInfo.get("accCompanyId"));// 当前核算组织;
		si.setAccountId(sessionInfo.get(ACCOUNT_ID));
		String client = sessionInfo.get(CLIENT);
		si.setClient(client);
		// The third-party app id is copied only for sessions whose client is API.
		if (LoginClientEnum.API.getDesc().equalsIgnoreCase(client)) {
			si.setApi3rdAppId(sessionInfo.get("api3rdAppId"));
		}
		String loginOrg = sessionInfo.get("loginOrg");
		if (loginOrg != null) {
			si.setLoginOrg(loginOrg);
		}
		if (kd.bos.util.StringUtils.isNotEmpty(sessionInfo.get("bizPartnerId"))) {
			si.setBizPartnerId(sessionInfo.get("bizPartnerId")); // 业务合作伙伴ID
		}
		if (LoginUtils.isNeedAddOperation(request)) {
			si.setOperationType("MA");
		}
		si.setYzjAppId(sessionInfo.get("yzjAppId"));
		si.setYzjAppTicket(sessionInfo.get("yzjAppTicket"));
		if (authMethod != null) {
			si.setAuthMethod(authMethod);
		}
		return si;
	}

	/**
	 * For MOBILE logins the session's app id and ticket are updated when the request carries
	 * different ones; true means the light-app verifier has taken over the request.
	 */
	private boolean loginVerifyAll(HttpServletResponse response, HttpServletRequest request, String globalSessionId,
			LoginType loginType, String appId, SessionInfo si) {
		String ticket = request.getParameter(HCODE_TICKET);
		String yzjAppId = si.getYzjAppId();
		String yzjAppTicket = si.getYzjAppTicket();
		if (LoginType.MOBILE == loginType) {
			if (appId != null && !appId.equals(yzjAppId)) { // 应用Id不同时更新session
				SessionManager.editSessionValue(globalSessionId, "yzjAppId", appId);
				si.setYzjAppId(appId);
			}
			if (ticket != null && !ticket.equals(yzjAppTicket)) { // 票据不同时更新session
				SessionManager.editSessionValue(globalSessionId, "yzjAppTicket", ticket);
				si.setYzjAppTicket(ticket);
			}
		}
		String appNumber = request.getParameter("appNumber");
		// Verification needs both an appNumber parameter and the tenant property
		// login_app_number_enable set to "true".
		if (StringUtils.isNotEmpty(appNumber) && "true"
				.equalsIgnoreCase(kd.bos.session.SystemPropertyUtils.getProptyByTenant("login_app_number_enable", si.getTenantId()))) {
			if (LingappVerifier.verifyAll(request, response, si.getYzjAppId(), si.getYzjAppTicket(), si.getAccountId(),
					si.getSandboxId(), si.getUserOpenId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Non-mobile agents never use the mobile login page; a mobile request without a Referer always
	 * does.
	 */
	private boolean isRedirectMobileLogin(HttpServletRequest request) {
		if (!AgentUtil.isMobile(request)) {
			return false;
		}
		String referer = request.getHeader("Referer");
		if (StringUtils.isEmpty(referer)) {
			referer = request.getHeader("referer");
		}
		if (StringUtils.isNotEmpty(referer)) {
			// Only the Referer part before the first "redirect" is tested for "/mobile.html"; a
			// redirect parameter on the request also qualifies.
			String[] refererArray = referer.split("redirect");
			String redirect = request.getParameter("redirect");
			if (!(refererArray[0].contains(MOBILE_HTML) || StringUtils.isNotEmpty(redirect))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * MOBILE requires a ticket plus a mobile.html path, the light-app entrance or an app id;
	 * otherwise the configured type stays.
	 */
	private LoginType getLoginType(HttpServletRequest request, String path, String appId) {
		LoginType loginType = initloginType;
		String ticket = request.getParameter(HCODE_TICKET);
		if ((path.toLowerCase(Locale.ENGLISH).endsWith(MOBILE_HTML) || path.contains(QING_LAPP_ENTRANCE_DO)
				|| StringUtils.isNotEmpty(appId)) && !StringUtils.isEmpty(ticket)) {
			loginType = LoginType.MOBILE;
		}
		return loginType;
	}

	/**
	 * Chooses the failure response in order: public-account path, standalone login, mobile light
	 * app, QR caching, timeout errors, then the login page.
	 */
	private void handleAuthFail(ServletResponse servletResponse, FilterChain filterChain, HttpServletResponse response,
			HttpServletRequest request, ServletRequest servletRequest, String path, boolean bAPI,
			AuthenResult authenResult, boolean isWebService, String appId, LoginType loginType, String tenantId,
			boolean bAjax, boolean isAllowAccess) throws IOException, ServletException {
		if (path.contains("/asimov/")) {
			try {
				loginManage.doYunzhijiaPubacc(request, response);
				return;
			} catch (Exception e) {
				throw new ServletException(e.getMessage());
			}
		}
		String ticket = request.getParameter(HCODE_TICKET);
		// 单机版处理
		if (LoginType.STANDALONE == loginType) {
			loginManage.redirectToStandaloneLogin(request, response);
			return;
		}
		if ((LoginType.MOBILE == loginType) && (!LoginManage.enableYzjApps(tenantId))) {
			loginManage.loginByLightAppId(request, response, appId, ticket);
			return;
		}
		// 检测到ticket和token，保存二维码登录信息到缓存
		String token = request.getParameter("token");
		if (StringUtils.isNotEmpty(token) && StringUtils.isNotEmpty(ticket)) {
			Map<String, String> mpQR = new HashMap<String, String>();
			mpQR.put(HCODE_TICKET, ticket);
			mpQR.put("URL", String.format("%sindex.html", RevProxyUtil.getURLContextPath(request)));
			String cacheType = CacheLoginData.getType4YzjQR(token);
			CacheLoginData.setAttributes(cacheType, mpQR);
			return;
		}
		// session失效
		if (isAllowAccess && bAjax) {
			loginManage.outputAjaxTimeoutError(servletResponse);
			return;
		} else if (isAllowAccess && bAPI) {
			loginManage.outputAPITimeoutErroror(servletResponse);
			return;
		} else if (isAllowAccess && isWebService) {
			loginManage.outputWebServiceSessionErroror(servletResponse);
			return;
		} else {
			// 未登录
			if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(ticket)
					&& (!LoginManage.enableYzjApps(tenantId))) {
				loginManage.loginByLightAppId(request, response, appId, ticket);
				return;
			}

			if (Pattern.matches(".*/login.*.html", path.toLowerCase(Locale.ENGLISH))) {
				filterChain.doFilter(servletRequest, servletResponse);
			} else if (authenResult.isNeedThirdAuthtication()) {
				thirdAppsService.toSendLogin(request, response);
			} else {
				loginManage.showLoginPage(request, response);
			}
		}
	}

	/**
	 * Runs after authentication: light-app verification, context creation, form routing, then
	 * plugin download, ticket hiding or page output, and finally the chain.
	 */
	private void handleAuthSuccess(ServletResponse servletResponse, FilterChain filterChain,
			HttpServletResponse response, HttpServletRequest request, ServletRequest servletRequest, String path,
			String globalSessionId, SessionInfo si, String appId, LoginType loginType)
			throws IOException, ServletException {
		if (loginVerifyAll(response, request, globalSessionId, loginType, appId, si)) {
			return;
		}
		// The request context must exist before routing, ticket hiding and page output, which all
		// depend on the session.
		RequestContextCreator.create(request, globalSessionId, si);
		RouteService formRouteService = new FormRouteServiceImpl();
		if (formRouteService.isJumpRoute(request, response, globalSessionId)) {
			return;
		}

		// 下载插件处理
		if (LoginUtils.isDownloadPlugin(request, path)) {
			ApiInterfaceAction.getDetailByPath(request, response);
		} else {
			boolean isHideTicket = hideTicket(request, response, si.getAccountId());
			if (isHideTicket) { // 屏蔽ticket
				return;
			}
			if (LoginUtils.isPortal(request)) {
				LoginUtils.outputPortalString(request, response);
			} else if (LoginUtils.isIndexHTML(request)) {
				LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));
			} else if ((path.contains("/nocode.html") || path.contains("/nocodedebug.html"))) {
				LoginUtils.outputString(response, LoginUtils.getNoceIndexHtml(request));
			} else if (!LoginUtils.isHandledUrlMap(request, response)) {
				filterChain.doFilter(servletRequest, servletResponse);
			}
		}
	}

	/**
	 * An ierpanchor parameter redirects to the rebuilt share URL; face login redirects to the form
	 * page with the formId HTML-encoded.
	 */
	private boolean isNeedRedirect(HttpServletResponse response, HttpServletRequest request) throws IOException {
		String sYzjSharePathKey = request.getParameter("ierpanchor");
		if (!StringUtils.isEmpty(sYzjSharePathKey)) {
			String redirectMe = URLUtils.buildRedirectUrl(request);
			String encodedUrl = response.encodeRedirectURL(redirectMe);
			response.sendRedirect(encodedUrl);
			return true;
		} else if (AI_LOGIN_TYPE_FACE.equalsIgnoreCase(request.getParameter("aiLoginType"))) {
			String formId = SecurityUtils.htmlEncode(request.getParameter("formId"));
			response.sendRedirect(String.format("index.html#/dform?formId=%s", formId));
			return true;
		}
		return false;
	}

	/**
	 * Carries the third-party step's outcome to doFilter: the possibly replaced id, the DAO and
	 * session map (set only when an accountId parameter was checked), and whether third-party
	 * login is still needed.
	 */
	private class AuthenResult {

		private String sessionId;
		private SessionDAO sessionDao;
		private boolean needThirdAuthtication;
		private Map<String, String> sessionInfo;

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public SessionDAO getSessionDao() {
			return sessionDao;
		}

		public void setSessionDao(SessionDAO sessionDao) {
			this.sessionDao = sessionDao;

		}

		public boolean isNeedThirdAuthtication() {
			return needThirdAuthtication;
		}

		public void setNeedThirdAuthtication(boolean needThirdAuthtication) {
			this.needThirdAuthtication = needThirdAuthtication;
		}

		public Map<String, String> getSessionInfo() {
			return sessionInfo;
		}

		public void setSessionInfo(Map<String, String> sessionInfo) {
			this.sessionInfo = sessionInfo;
		}

	}

}
