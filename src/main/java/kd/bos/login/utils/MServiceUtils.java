/*
 * Invokes a named BOS service method within a request context built from a session.
 * createForOnlySesssion must run first, so that RequestContext.get() has an account id to log and
 * the dispatched service runs with that session. Any Throwable from the service is logged at info
 * level and swallowed, so the caller gets no sign that the call failed.
 */
package kd.bos.login.utils;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.session.SessionInfo;

public class MServiceUtils {

	private static final Log logger = LogFactory.getLog(MServiceUtils.class);

	public static void invoke(String serviceName, String method, String sessionString, LoginClientEnum clientEnum, SessionInfo si,
			Object object) {
		RequestContextCreator.createForOnlySesssion(sessionString, si, clientEnum.toString());
		logger.info(RequestContext.get().getAccountId());
		try {
			DispatchServiceHelper.invokeBOSService(serviceName, method, object);
		} catch (Throwable e) {
			logger.info("MServiceUtils#invoke", e);
		}
	}
}
