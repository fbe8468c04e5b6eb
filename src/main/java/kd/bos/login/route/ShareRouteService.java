/*
 * Opens a share link /share/<shareId>: the share (table nocode_share) must exist, be enabled and not be
 * expired; its visitor gets a session as the share's user, tagged in CacheLoginData("nocode_share") so
 * it is used for shared pages only.
 */
package kd.bos.login.route;

import java.sql.Timestamp;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.account.LoginAccountFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionManager;
import kd.bos.util.NetAddressUtils;

/**
 * Implements RouteService for share links only. It never redirects; instead it looks up the share
 * row, checks it, and opens a fresh web session as the share's user. Each call to route loads the
 * share, builds the session, tags it in the cache, and copies it onto the response, in that order.
 */
public class ShareRouteService implements RouteService {
    private static final String SHARE_PATH = "/share/";

    @Override
    public boolean isJumpRoute(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        // Always false, so a caller never treats a share request as already answered and goes on
        // to route.
        return false;
    }

    @Override
    public String route(HttpServletRequest request, HttpServletResponse response) {
        String uri = request.getRequestURI();
        // Takes the text after the first "/share/" up to the next slash; for example
        // "/ctx/share/abc/view" gives "abc".
        String shareId = uri.substring(uri.indexOf(SHARE_PATH) + SHARE_PATH.length()).split("/")[0];
        Account account = LoginAccountFactory.createInstanceByHttpRequest(request, java.util.Optional.empty()).getAccount();
        DynamicObject share = BusinessDataServiceHelper.loadSingleFromCache("nocode_share", "id,userid,enable,expiretime",
                new QFilter[]{new QFilter("id", "=", shareId)});
        // A null expiretime means the share never expires; only a set time earlier than now
        // rejects it.
        Timestamp expireTime = share == null ? null : (Timestamp) share.get("expiretime");
        // Null is tested first, so getString and the expiry check never run on a missing share.
        if (share == null || !Constants.YES.equals(share.getString("enable"))
                || (expireTime != null && expireTime.getTime() < System.currentTimeMillis())) {
            throw new KDException(ResManager.loadKDString("分享已失效。", "ShareRouteService_0", "bos-login"));
        }
        Map<String, String> user = LoginUserService.getErpUserInfoByUserId(account, share.getString("userid"),
                LoginLangUtils.getLoginLanguage(request).name());
        String sessionId = SessionUtils.createNewSession4WS(account, LoginLangUtils.getLoginLanguage(request),
                NetAddressUtils.getRemoteHost(request), user, LoginClientEnum.WEB, SessionDAO.getSessionTimeout(account.getTenantId()));
        // Uses the same tenant timeout as the session, so the tag that marks it as a share session
        // lasts as long as the session.
        CacheLoginData.setAttribute("nocode_share", sessionId, shareId, SessionDAO.getSessionTimeout(account.getTenantId()));
        SessionManager.copySession(request, response, sessionId);
        return sessionId;
    }

    @Override
    public String route(HttpServletRequest request, HttpServletResponse response, String sessionId) {
        // The given session id is ignored; every call opens a new session.
        return route(request, response);
    }
}
