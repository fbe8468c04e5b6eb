/*
 * Builds the data behind the login page's cookie notice. The result has a statement section with
 * per-language link, link text and notice text, a section with the text shown when the browser
 * blocks cookies, and the path of a cookie-management JSON file. Links are fixed for three
 * languages, while texts are filled only for the current language. The JSON path is looked up in
 * the login cache, then the parameter table, then a built-in default, and is cached for ten
 * minutes.
 */
package kd.bos.login.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.util.StringUtils;

public class CookieStatement {

    private static Log logger = LogFactory.getLog(CookieStatement.class);

    private static LoginCacheService loginCacheService = new LoginCacheService();

    private static final String PRIVATE_COOKIE_STATMTLINK_ZH = "kingdee/svc/cookieStatement/cookie_zhCn.html";
    private static final String PRIVATE_COOKIE_STATMTLINK_EN = "kingdee/svc/cookieStatement/cookie_enUs.html";

    private static final String STATEMENT = "statement";
    private static final String FORBIDDEN_MAP = "forbiddenMap";
    private static final String LINK = "link";
    private static final String LINK_TEXT = "linkText";
    private static final String CONTENT = "content";

    public static Map<String, Object> getCookieStmtMap() {
        // The keys statement, forbiddenMap and cookieJsonUrl define the shape of the result;
        // renaming any of them changes what consumers receive.
        Map<String, Object> map = new HashMap<>(8);
        map.put(STATEMENT, getStatementMap());
        map.put(FORBIDDEN_MAP, getForbiddenMap());
        map.put("cookieJsonUrl", getCookieParam());

        return map;
    }

    private static Map<String, Object> getStatementMap () {
        Map<String, Object> statementMap = new HashMap<>(16);

        LocaleString cookieLink = new LocaleString();
        cookieLink.setItem(Lang.zh_CN.name(), PRIVATE_COOKIE_STATMTLINK_ZH);
        // Traditional Chinese shares the Simplified Chinese page, and languages other than these
        // three get no link entry.
        cookieLink.setItem(Lang.zh_TW.name(), PRIVATE_COOKIE_STATMTLINK_ZH);
        cookieLink.setItem(Lang.en_US.name(), PRIVATE_COOKIE_STATMTLINK_EN);
        statementMap.put(LINK, cookieLink);

        LocaleString stamtLinkLocaleString = new LocaleString();
        // Only the Lang.get() entry is set, so each call holds the text in just the current
        // request's language.
        stamtLinkLocaleString.setItem(Lang.get().name(), ResManager.loadKDString("《cookie声明》", "CookieStatement_0", "bos-login"));
        statementMap.put(LINK_TEXT, stamtLinkLocaleString);

        LocaleString statmtLocaleString = new LocaleString();
        statmtLocaleString.setItem(Lang.get().name(), ResManager.loadKDString("尊敬的用户，为确保系统正常登录，我们将会在您的计算机或移动设备上存储cookie等信息，此类信息仅用于让您保持登录状态且会在您退出浏览器后自动删除，不会上传至服务器。请您在确认接受后继续访问系统。如需了解更多有关我们使用cookie信息，请查阅", "CookieStatement_1", "bos-login"));
        statementMap.put(CONTENT, statmtLocaleString);

        return statementMap;
    }

    private static Map<String, Object> getForbiddenMap () {
        Map<String, Object> forbiddenMap = new HashMap<>(16);

        LocaleString helpLocaleString = new LocaleString();
        // This is the help text for a browser that refuses cookies, loaded from bos-login under
        // key CookieStatement_2.
        helpLocaleString.setItem(Lang.get().name(), ResManager.loadKDString("您的浏览器阻止cookie，这将影响您正常登录系统，您可以更改浏览器的隐私设置，解除cookie限制后重试。系统使用cookie仅用于让您保持登录状态。", "CookieStatement_2", "bos-login"));
        forbiddenMap.put(CONTENT, helpLocaleString);

        return forbiddenMap;
    }

    private static String getCookieParam() {
        try {

            String cacheKey = "cookie_management_url";

            String cookieFilePath = loginCacheService.get(cacheKey);
            boolean cached = StringUtils.isNotEmpty(cookieFilePath);

            // 缓存中没有则从参数表里取，参数表里也没有则取默认路径
            if (StringUtils.isEmpty(cookieFilePath)) {
                // The parameter-table key is the same string as the cache key, so a value found
                // here is cached under that name below.
                cookieFilePath = DefaultParameterService.getDefaultValueByKey(cacheKey);
            }
            if (StringUtils.isEmpty(cookieFilePath)) {
                cookieFilePath = "./login/lang/cookieManagement.json";
            }

            // Stored only on a miss, with a 600-second timeout.
            if (!cached) {
                loginCacheService.put(cacheKey, cookieFilePath, 10*60);
            }

            return cookieFilePath;
        } catch (Exception e) {
            // Any failure is logged and gives an empty path, so getCookieStmtMap still returns the
            // statement and forbidden sections.
            logger.info("getCookieMap error", e);
            return "";
        }
    }
}
