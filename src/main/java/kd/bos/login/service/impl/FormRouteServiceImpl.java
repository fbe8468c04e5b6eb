/*
 * Decides whether a login request is redirected to a different form. isJumpRoute first lets
 * NewPortalService handle the request; if it does not, thirdAppJumpRoute finds a third-party app
 * id among the request parameters and loads that app's enabled route scheme. For a mobile.html or
 * index.html request whose form has a mapping, it then redirects to the destination form with the
 * original parameters. A true result means the request was already answered; false lets normal
 * processing continue. Both route overloads return null.
 */
package kd.bos.login.service.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.route.RouteService;
import kd.bos.login.service.NewPortalService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class FormRouteServiceImpl implements RouteService {

	private static final Log logger = LogFactory.getLog(FormRouteServiceImpl.class);
	private static final String MOBILE_HTML = "mobile.html";
	private static final String INDEX_HTML = "index.html";
	private static final String FORM = "form";
	private static final String FORM_ID = "formId";
	private static final String CLIENT_TYPE = "web";

	/**
	 * 1.新版门户路由进行跳转
	 * 2.如果是第三方应用免登录进入，判断该第三方应用是否配置了路由表，走路由跳转
	 */
	@Override
	public boolean isJumpRoute(HttpServletRequest request, HttpServletResponse response, String sessionId) throws IOException {
		boolean isHandle = NewPortalService.newPortalFilter(request,response,sessionId);

		// A request the portal filter handled must not also get a route redirect.
		if (isHandle){
			return true;
		}
		return thirdAppJumpRoute(request, response);
	}

	/**
	 * 如果是第三方应用免登录进入，判断该第三方应用是否配置了路由表，走路由跳转
	 */
	public boolean thirdAppJumpRoute(HttpServletRequest request, HttpServletResponse response) {
		try {
			String lightAppId = getLightAppId(request);
			if(StringUtils.isBlank(lightAppId)) {
				return false;
			}
			//判断是否配置了表单路由
			Map<String,String> routeSchemes = getThirdAppRouteSchemes(lightAppId);
			// No scheme, or a scheme with no complete source/destination pair, leaves the request
			// untouched.
			if(ObjectUtils.isEmpty(routeSchemes)) {
				return false;
			}
			// Only these two page endings are routed; any other URI passes through.
			if (!(request.getRequestURI().endsWith(MOBILE_HTML) ||
					request.getRequestURI().endsWith(INDEX_HTML))) {
				return false;
			}
			String url = "";
			if (request.getRequestURI().endsWith(MOBILE_HTML)){
				//移动端按 form 参数查找路由
				if(StringUtils.isBlank(routeSchemes.get(request.getParameter(FORM)))){
					return false;
				}
				url = "mobile.html?form=" + routeSchemes.get(request.getParameter(FORM));
			}else if (request.getRequestURI().endsWith(INDEX_HTML)){
				//pc端按 web+formId 查找路由
				String formId = routeSchemes.get(CLIENT_TYPE+request.getParameter(FORM_ID));
				if(StringUtils.isBlank(formId)){
					return false;
				}
				url = "index.html?formId=" + formId;
			}
			String params = LoginUtils.builderParamter(request);
			// The context path from RevProxyUtil is placed in front, and the rebuilt request
			// parameters are appended after the routed form.
			url = RevProxyUtil.getURLContextPath(request) + url + params;

			response.sendRedirect(url);
			return true;

		}catch (Exception e) {
			logger.error("FormRouteServiceImpl--error",e);
			return false;
		}
	}

	/**
	 * 获取第三方应用id
	 */
	private String getLightAppId(HttpServletRequest request) {
		// The first non-blank candidate wins: lightAppId, then appid and client_id when a ticket
		// is present, then appkey, agentid and flyBookAppId when a code is present.
		String lightAppId = request.getParameter("lightAppId");
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("ticket"))) {
			lightAppId = request.getParameter("appid");
		}
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("ticket"))) {
			lightAppId = request.getParameter("client_id");
		}
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("code"))) {
			lightAppId = request.getParameter("appkey");
		}
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("code"))) {
			lightAppId = request.getParameter("agentid");
		}
		if (StringUtils.isBlank(lightAppId) && StringUtils.isNotBlank(request.getParameter("code"))) {
			lightAppId = request.getParameter("flyBookAppId");
		}
		return lightAppId;
	}

	/**
	 * 源 formId - 路由到的formId
	 */
	private Map<String, String> getThirdAppRouteSchemes(String lightAppId) {
		// Maps source form number to destination form number; PC entries are keyed "web" + source
		// and mobile entries by the bare source, so both fit in one map.
		Map<String, String> result = new HashMap<>(2);
		DynamicObjectCollection routeSchemes = QueryServiceHelper.query("third_app_route_schemes",
				"sourceform.number,destform.number,mobilesourceform.number,mobiledestform.number",
				new QFilter[]{
						new QFilter("thirdappid", "=",lightAppId),
		   				new QFilter("enable","=", "1")});
		if(ObjectUtils.isEmpty(routeSchemes)) {
			return result;
		}
		//取第一条路由方案
		DynamicObject routeScheme = routeSchemes.get(0);
		if( StringUtils.isNotBlank(routeScheme.getString("sourceform.number"))
				&& StringUtils.isNotBlank(routeScheme.getString("destform.number"))){
			result.put(CLIENT_TYPE+ routeScheme.getString("sourceform.number"),routeScheme.getString("destform.number"));
		}

		if( StringUtils.isNotBlank(routeScheme.getString("mobilesourceform.number"))
				&& StringUtils.isNotBlank(routeScheme.getString("mobiledestform.number"))){
			result.put(routeScheme.getString("mobilesourceform.number"),routeScheme.getString("mobiledestform.number"));
		}
		return result;
	}

	/**
	 * Both route overloads return null without reading the request.
	 */
	@Override
	public String route(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return null;
	}

	@Override
	public String route(HttpServletRequest request, HttpServletResponse response, String cookie) throws IOException {
		return null;
	}
}
