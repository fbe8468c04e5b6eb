/*
 * Sends a user to either the new or the old portal main form. In the two license modes accepted by
 * isGalaxyMode, the new portal is always chosen. Otherwise the choice needs both the global
 * new-portal switch and the user's personal setting. If the request's formId is not the chosen
 * form, it redirects there, carrying the request parameters along, and ends the response.
 */
package kd.bos.login.handler.impl.verify;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContextCreator;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginVerifyHandler;
import kd.bos.login.service.NewPortalService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.util.RevProxyUtil;

public class NewPortalHandler extends AbstractLoginVerifyHandler
{

    /**
     * <p>初始化登录处理器</p>
     *
     * @param context       上下文
     * @param handlerResult 登录结果
     */
    public NewPortalHandler(LoginHandlerContext context, LoginHandlerResult handlerResult)
    {
        super(context, handlerResult);
    }

    /**
     * Matching is delegated to NewPortalService using only the request.
     */
    @Override
    public boolean doMatch()
    {
        HttpServletRequest request = context.getRequestWrapper();
        return NewPortalService.isMatch(request);
    }

    @Override
    protected void doHandle() throws Exception
    {
        HttpServletRequest request = context.getRequestWrapper();
        boolean isNewPortal;
        if (isGalaxyMode()){
            isNewPortal = true;
        }else {
            // The request context is built from the client session before the personal-setting
            // lookup runs. The lookup then uses the session's user and account ids.
            SessionInfo sessionInfo = LoginUtils.getSessinInfoBySessionId(getClientSession());
            RequestContextCreator.create(context.getRequestWrapper(), getClientSession(), sessionInfo);
            Long userId = Long.valueOf(sessionInfo.getUserId());
            String accountId = sessionInfo.getAccountId();
            boolean personsetting = NewPortalService.isPersonalSettingNewPortal(userId, accountId);
            logger.info(String
                    .format("NewPortalHandler--userId:%s, accountId:%s, personsetting:%s,", userId, accountId, personsetting));
            //新portal开关为true，个人设置为新portal
            isNewPortal = ParameterService.enableNewPortal() && personsetting;
        }
        String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
        String oldPortalForm = PortalMainFormServiceHelper.getOldPortalForm();
        String form = getFormIdByRequest(request);
        // A request without formId gives a null form, so equals is false and the request is
        // redirected. For example, a new-portal user opening the bare context path is sent to the
        // new portal form.
        if (isNewPortal && !newPortalForm.equals(form))
        {
            this.redirect(newPortalForm, request);
            this.doResponse();
            // Stops after responding; the old-portal branch below could not apply anyway, because
            // isNewPortal is true.
            return;
        }
        if (!isNewPortal && !oldPortalForm.equals(form))
        {
            this.redirect(oldPortalForm, request);
            this.doResponse();
        }
    }

    /**
     * 跳转
     *
     * @param form      新界面单据标识 or 旧界面单据标识
     * @param request
     * @throws Exception
     */
    private void redirect(String form, HttpServletRequest request) throws Exception
    {
        // The target is the context path, then ?formId= and the form, then the rebuilt request
        // parameters. For example, a context path of /app and form F give /app?formId=F followed
        // by those parameters.
        String url = "?formId=" + form;
        String params = LoginUtils.builderParamter(request);
        url = RevProxyUtil.getURLContextPath(request) + url + params;
        HttpServletResponse response = this.context.getResponseWrapper();
        response.sendRedirect(url);
    }

    /**
     * 获取请求中的单据id
     *
     * @param request 请求
     * @return 单据id
     */
    private static String getFormIdByRequest(HttpServletRequest request)
    {
        return request.getParameter("formId");
    }

    /**
     *
     * 是否是mc,paas模式
     *
     * @return 是否是mc,paas模式
     */
    private static boolean isGalaxyMode(){
        // Only mode types 2 and 4 skip the per-user check.
        int modelType = LicenseServiceHelper.getModeType();
        return modelType == 2 || modelType == 4;
    }
}
