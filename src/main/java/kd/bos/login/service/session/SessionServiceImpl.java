/*
 * Opens a session for the user of the session parameters: the user attributes of SessionUtils plus the
 * app the user came from (apptype, lightAppId, thirdAppTypeID). The session cookie goes to the client
 * when asked, and the new session is posted on the event bus with the request's parameters.
 */
package kd.bos.login.service.session;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.common.eventbus.EventBus;

import kd.bos.dc.api.model.Account;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;
import kd.bos.login.service.session.event.CreateSessionEvent;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.SessionUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionManager;

class SessionServiceImpl implements SessionService {
    private final EventBus eventBus;

    SessionServiceImpl(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, SessionParams params) {
        String sessionId = SessionUtils.createNewSession4WS(currentCenter, params.getLang(), params.getIP(), params.getMpUser(),
                params.getClientEnum(), params.getTimeOut());
        SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
        setIfPresent(sessionDAO, "apptype", params.getAppType());
        setIfPresent(sessionDAO, "lightAppId", params.getLightAppId());
        setIfPresent(sessionDAO, "thirdAppTypeID", params.getThirdAppTypeID());
        if (params.isCopyToClient() && response != null) {
            SessionManager.copySession(request, response, sessionId);
        }
        Map<String, String> postData = new HashMap<>(16);
        request.getParameterMap().forEach((key, values) -> postData.put(key, values.length > 0 ? values[0] : null));
        eventBus.post(new CreateSessionEvent(sessionId, currentCenter, params, postData, params.getClientEnum(),
                LoginClientEnum.valueOf(AgentUtil.getLoginClientEnumType(request))));
        return sessionId;
    }

    private static void setIfPresent(SessionDAO sessionDAO, String key, String value) {
        if (value != null) {
            sessionDAO.setAttribute(key, value);
        }
    }
}
