/*
 * Keeps the request paths that are reachable as a guest. There are two fixed lists and a list of
 * open API URLs per account. getCommonAPIURLList chooses between the full fixed list and the
 * narrower one, depending on whether MC auth login is enabled. getAPIURLListByAccount reads each
 * account's list from LocalCacheUtils by account id and loads it from OpenApiService on a miss.
 * addAPIURL and removeAPIURL update that same cached list, with OpenApiService resolving a URL
 * from its record id. Every write to the cache holds the class lock.
 */
package kd.bos.login.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.login.user.OpenApiService;

public class GuestURLUtils {

	/**
	 * 64 and 16 are only initial capacities. Both lists are filled once in the static block, and
	 * getCommonAPIURLList hands out these same list objects rather than copies.
	 */
	private static final List<String> COMMON_API_GUEST_URL_LIST = new ArrayList<String>(64);
	/**
	 * Holds only the plain API paths, MC pages and the user-language path from the common list,
	 * without the /kapi/app/mc and templic services.
	 */
	private static final List<String> API_GUEST_URL_LIST = new ArrayList<String>(16);

	static {
		// add "/kapi/app/mc/DataCenterMetaReBuildService"
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/DataCenterMetaReBuildService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/getlicensebytenantid");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/updateLicensefromEASCloud");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/getDataCenterStatusService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/getEnvUpdateLogService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/getUpgradestateService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/DataSaveGetService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/DataSaveSetService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetDataCenterInfoService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetDbInstanceInfoService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetDbInstanceListService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetTenantInfoService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/UpgradeService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/WebClientFilesSaveService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetWebClientFilesService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetSingleDataCenterInfoService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/getRebuildDataResultService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/getEnvUpdateLogService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetCtripInfo");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/GetUpgradeStatus");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/mc/ReleaseClusterService");

		// add api all
		COMMON_API_GUEST_URL_LIST.add("/tenant/updatelicensefromeascloud");
		COMMON_API_GUEST_URL_LIST.add("/tenant/getlicensebytenantid");
		COMMON_API_GUEST_URL_LIST.add("/datasave/get");
		COMMON_API_GUEST_URL_LIST.add("/datasave/set");
		COMMON_API_GUEST_URL_LIST.add("/login/tenantdb");
		COMMON_API_GUEST_URL_LIST.add("/datacenter/getDbInstanceInfo");
		COMMON_API_GUEST_URL_LIST.add("/datacenter/getSimpleDbInstanceList");
		COMMON_API_GUEST_URL_LIST.add("/login/gettenantbyclustername");
		COMMON_API_GUEST_URL_LIST.add("/environment/update");
		COMMON_API_GUEST_URL_LIST.add("/login/singletenant");
		COMMON_API_GUEST_URL_LIST.add("/login/getctripinfo");
		COMMON_API_GUEST_URL_LIST.add("/environment/getEnvUpdateStatus");
		// add mc page
		COMMON_API_GUEST_URL_LIST.add("/mcLogTable.html");
		COMMON_API_GUEST_URL_LIST.add("/mcLogDetail.html");

		// add templic
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/templic/checkPhoneService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/templic/getTemLicInfoService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/templic/saveTemLicInfoService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/templic/temLicLogService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/templic/getMCIDService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/templic/getMCKeyService");
		COMMON_API_GUEST_URL_LIST.add("/kapi/app/templic/createTempLicService");

		COMMON_API_GUEST_URL_LIST.add("/api/login/getUserLanguage.do");

		// These entries repeat the plain API section of the common list. A path added to one list
		// is not added to the other automatically.
		API_GUEST_URL_LIST.add("/tenant/updatelicensefromeascloud");
		API_GUEST_URL_LIST.add("/tenant/getlicensebytenantid");
		API_GUEST_URL_LIST.add("/datasave/get");
		API_GUEST_URL_LIST.add("/datasave/set");
		API_GUEST_URL_LIST.add("/login/tenantdb");
		API_GUEST_URL_LIST.add("/datacenter/getDbInstanceInfo");
		API_GUEST_URL_LIST.add("/datacenter/getSimpleDbInstanceList");
		API_GUEST_URL_LIST.add("/login/gettenantbyclustername");
		API_GUEST_URL_LIST.add("/environment/update");
		API_GUEST_URL_LIST.add("/login/singletenant");
		API_GUEST_URL_LIST.add("/login/getctripinfo");
		API_GUEST_URL_LIST.add("/environment/getEnvUpdateStatus");
		// add mc page
		API_GUEST_URL_LIST.add("/mcLogTable.html");
		API_GUEST_URL_LIST.add("/mcLogDetail.html");

		API_GUEST_URL_LIST.add("/api/login/getUserLanguage.do");
	}

	/**
	 * After the static block API_GUEST_URL_LIST is never empty, so with MC auth login enabled
	 * callers get the 16-entry list instead of the full one.
	 */
	public static List<String> getCommonAPIURLList() {
		if (MCApiUtil.enableMcAuthLogin())
			return getApiGuestUrlList(COMMON_API_GUEST_URL_LIST);
		return COMMON_API_GUEST_URL_LIST;
	}

	/**
	 * Returns null when currentCenter is null. The cast assumes that whatever is cached under the
	 * account id is a List<String>.
	 */
	public static List<String> getAPIURLListByAccount(Account currentCenter) {
		List<String> returnList = null;
		if (currentCenter != null) {
			Object listObj = LocalCacheUtils.get(currentCenter.getAccountId());
			if (listObj != null) {
				returnList = (List<String>) listObj;
			}
			// An empty cached list counts as a miss, so an account with no API URLs is reloaded
			// from OpenApiService on every call.
			if (returnList == null || returnList.size() < 1) {
				returnList = OpenApiService.getAllAPIURLList(currentCenter);
				synchronized (GuestURLUtils.class) {
					LocalCacheUtils.put(currentCenter.getAccountId(), returnList);
				}
			}
		}
		return returnList;
	}

	/**
	 * Uses the account's cached list, or loads it when absent, then resolves the URL for
	 * fid. A blank URL changes nothing. The URL is appended in place and the list is stored back
	 * only when neither the common list nor the account list already holds it.
	 */
	public static synchronized void addAPIURL(long fid, Account currentCenter) {
		if (currentCenter != null) {
			List<String> returnList = (List<String>) LocalCacheUtils.get(currentCenter.getAccountId());
			if (returnList == null) {
				returnList = OpenApiService.getAllAPIURLList(currentCenter);
			}
			String url = OpenApiService.getURLByID(fid, currentCenter);
			if (StringUtils.isNotEmpty(url)) {
				if (returnList == null) {
					returnList = new ArrayList<String>();
				}
				// Checking the common list keeps paths that every caller can already reach out of
				// the per-account lists.
				if (!COMMON_API_GUEST_URL_LIST.contains(url) && !returnList.contains(url)) {
					returnList.add(url);
					LocalCacheUtils.put(currentCenter.getAccountId(), returnList);
				}
			}
		}
	}

	/**
	 * Mirrors addAPIURL but resolves the URL with a false flag and removes its first occurrence.
	 * The list is stored even if the URL was not in it, so a freshly loaded list ends up in the
	 * cache.
	 */
	public static synchronized void removeAPIURL(long fid, Account currentCenter) {
		if (currentCenter != null) {
			List<String> returnList = (List<String>) LocalCacheUtils.get(currentCenter.getAccountId());
			if (returnList == null) {
				returnList = OpenApiService.getAllAPIURLList(currentCenter);
			}
			String url = OpenApiService.getURLByID(fid, currentCenter, false);
			if (StringUtils.isNotEmpty(url)) {
				if (returnList == null) {
					returnList = new ArrayList<String>();
				}
				returnList.remove(url);
				LocalCacheUtils.put(currentCenter.getAccountId(), returnList);
			}
		}
	}

	/**
	 * Falls back to the common list only when API_GUEST_URL_LIST is empty, which can only happen
	 * if a caller empties the list that getCommonAPIURLList returned.
	 */
	private static List<String> getApiGuestUrlList(List<String> commonApiGuestUrlList) {
		if (API_GUEST_URL_LIST.size() <= 0) {
			return COMMON_API_GUEST_URL_LIST;
		}
		return API_GUEST_URL_LIST;
	}

}
