/*
 * Chooses between the new and the old portal main form. A request for the portal (the main page
 * without a form, or with one of the two portal forms) is sent to the new portal when the switch is on
 * and the user's own setting (bos_portal_setting.newportal) asks for it, else to the old one.
 */
package kd.bos.login.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.util.RevProxyUtil;

public class NewPortalService {
    private static final String FORM_ID = "formId";

    public static boolean isMatch(HttpServletRequest request) {
        if (!LoginUtils.isIndexHTML(request)) {
            return false;
        }
        String formId = request.getParameter(FORM_ID);
        return StringUtils.isEmpty(formId) || formId.equals(PortalMainFormServiceHelper.getNewPortalForm())
                || formId.equals(PortalMainFormServiceHelper.getOldPortalForm());
    }

    public static boolean isPersonalSettingNewPortal(Long userId, String accountId) {
        DynamicObjectCollection settings = QueryServiceHelper.query("bos_portal_setting", "newportal",
                new QFilter[]{new QFilter("userid", "=", userId)});
        return !settings.isEmpty() && Constants.YES.equals(settings.get(0).getString("newportal"));
    }

    /**
     * Redirects a portal request of a signed-in user to the portal form chosen for him; true when it did.
     */
    public static boolean newPortalFilter(HttpServletRequest request, HttpServletResponse response, String sessionId)
            throws IOException {
        if (!isMatch(request)) {
            return false;
        }
        SessionInfo sessionInfo = LoginUtils.getSessinInfoBySessionId(sessionId);
        if (sessionInfo == null || LoginUtils.isGuestUser(sessionInfo.getUserId())) {
            return false;
        }
        RequestContextCreator.create(request, sessionId, sessionInfo);
        boolean newPortal = ParameterService.enableNewPortal()
                && isPersonalSettingNewPortal(Long.valueOf(sessionInfo.getUserId()), sessionInfo.getAccountId());
        String form = newPortal ? PortalMainFormServiceHelper.getNewPortalForm() : PortalMainFormServiceHelper.getOldPortalForm();
        if (form.equals(request.getParameter(FORM_ID))) {
            return false;
        }
        response.sendRedirect(RevProxyUtil.getURLContextPath(request) + "?formId=" + form + LoginUtils.builderParamter(request));
        return true;
    }
}
