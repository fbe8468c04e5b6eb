/*
 * A session has been opened: its id, account and parameters, the posted data of the login request, and
 * the client it was opened for (level 1) beside the client the request's agent tells (level 2).
 */
package kd.bos.login.service.session.event;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.session.dto.SessionParams;

public class CreateSessionEvent {
    private final String sessionId;
    private final Account currentCenter;
    private final SessionParams params;
    private final Map<String, String> postData;
    private final LoginClientEnum clientLevel1;
    private final LoginClientEnum clientLevel2;

    public CreateSessionEvent(String sessionId, Account currentCenter, SessionParams params, Map<String, String> postData,
                              LoginClientEnum clientLevel1, LoginClientEnum clientLevel2) {
        this.sessionId = sessionId;
        this.currentCenter = currentCenter;
        this.params = params;
        this.postData = postData;
        this.clientLevel1 = clientLevel1;
        this.clientLevel2 = clientLevel2;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Account getCurrentCenter() {
        return currentCenter;
    }

    public SessionParams getParams() {
        return params;
    }

    public Map<String, String> getPostData() {
        return postData;
    }

    public LoginClientEnum getClientLevel1() {
        return clientLevel1;
    }

    public LoginClientEnum getClientLevel2() {
        return clientLevel2;
    }
}
