/*
 * Hands out the session service. Every new session is posted as a CreateSessionEvent on one event bus,
 * on which ApiSessionReusingManager listens.
 */
package kd.bos.login.service.session;

import com.google.common.eventbus.EventBus;

public class SessionServiceFactory {
    private static final EventBus EVENT_BUS = new EventBus("login-session");

    static {
        EVENT_BUS.register(new ApiSessionReusingManager());
    }

    public static SessionService createSessionService() {
        return new SessionServiceImpl(EVENT_BUS);
    }
}
