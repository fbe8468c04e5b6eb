/*
 * Chooses which data-center accounts a login request may see. Both public lookups load every
 * account of the tenant that RevProxyUtil finds in the request, then narrow them by a
 * comma-separated account-id header. getAccounts falls back to matching the request domain when
 * that header is absent, while getAccountsFromNg returns nothing in that case. getAccountByParam
 * resolves a single account from the accountId parameter.
 */
package kd.bos.login.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

public class LoginAccountUtils {

	public static Log logger = LogFactory.getLog(LoginAccountUtils.class);

	public LoginAccountUtils() {

	}

	/**
	 * The header ids win outright. Without them, an account is dropped when its docDomain is set
	 * and is not a prefix of the request domain. Accounts with no docDomain are always kept, and
	 * so is every account when the domain is empty or has no http or https scheme.
	 */
	public static List<Account> getAccounts(HttpServletRequest request) {
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		List<Account> centerList = AccountUtils.getAllAccounts(tenantAlias);

		if (centerList == null || centerList.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> clientCenterList = getClientCenterList(request);
		if (!(clientCenterList.isEmpty())) {
			return centerList.stream().filter(v -> clientCenterList.contains(v.getAccountId())).collect(Collectors.toList());
		}

		String url = removeHttpFromURL(getDomainContext(request,tenantAlias));
		if(org.apache.commons.lang3.StringUtils.isEmpty(url)) {
			return centerList;
		}
		else {
			// Removes entries in place from the list that AccountUtils returned. Stepping i back
			// makes the element that shifts into slot i get checked next.
			for(int i = 0; i < centerList.size(); i++) {
				Account account = centerList.get(i);
				if(org.apache.commons.lang3.StringUtils.isNotBlank(account.getDocDomain()) && !url.startsWith(account.getDocDomain())) {
					centerList.remove(i);
					i--;
				}
			}
			
			return centerList;
		}
	}

	// 只按请求头中的账套ID过滤
	public static List<Account> getAccountsFromNg(HttpServletRequest request) {
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		List<Account> centerList = AccountUtils.getAllAccounts(tenantAlias);

		if (centerList == null || centerList.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> clientCenterList = getClientCenterList(request);
		if (!(clientCenterList.isEmpty())) {
			return centerList.stream().filter(v -> clientCenterList.contains(v.getAccountId())).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Returns "" for empty input or an input without an http or https scheme, and never returns
	 * null. The cut offsets 7 and 8 are the lengths of the two scheme prefixes.
	 */
	private static String removeHttpFromURL(String url) {
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
			if(url.trim().toLowerCase(Locale.ENGLISH).startsWith("http://")) {
				return url.trim().substring(7);
			}
			else if(url.trim().toLowerCase(Locale.ENGLISH).startsWith("https://")) {
				return url.trim().substring(8);
			}
		}
		return "";
	}

	private static String getDomainContext(HttpServletRequest request, String tenantAlias) {
		String returnValue = request.getHeader("clientDomain");
		if(org.apache.commons.lang3.StringUtils.isEmpty(returnValue)) {
			returnValue = UrlService.getDomainContextUrlByTenantCode(tenantAlias);
		}
		return returnValue;
	}

	/**
	 * The underscore header is tried first, then the hyphen form. Ids are split on bare commas, so
	 * "a, b" yields " b", which matches no account id.
	 */
	private static List<String> getClientCenterList(HttpServletRequest request) {
		String centerHeader = request.getHeader("client_account_ids");
		if (org.apache.commons.lang3.StringUtils.isBlank(centerHeader)) {
			 centerHeader = request.getHeader("client-account-ids");
		}
		if(org.apache.commons.lang3.StringUtils.isBlank(centerHeader)) {
			return Collections.emptyList();
		}
		return Arrays.asList(centerHeader.split(","));
	}

	/**
	 * Returns null when the parameter is blank, or when the lookup throws, in which case the
	 * exception is only logged.
	 */
	public static Account getAccountByParam(HttpServletRequest request, String tenantId) {
		try {
			String accountIdParameter = request.getParameter("accountId");
			if (org.apache.commons.lang3.StringUtils.isNotBlank(accountIdParameter)) {
				return AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}

}
