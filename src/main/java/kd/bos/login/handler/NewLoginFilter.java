/*
 * The login-handler chain LoginFilter hands a whole request to when the tenant asks for it
 * (old_login_filter_do). The handlers run in order on one LoginHandlerContext and LoginHandlerResult;
 * the first one that answers the request ends the chain, otherwise the request goes on down the
 * servlet filter chain.
 */
package kd.bos.login.handler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.login.handler.impl.auth.CloudDeveloperAuthHandler;
import kd.bos.login.handler.impl.verify.NewPortalHandler;

public class NewLoginFilter {
    /** 按顺序执行的登录处理器 */
    private static final List<BiFunction<LoginHandlerContext, LoginHandlerResult, ILoginHandler>> HANDLERS =
            Arrays.asList(CloudDeveloperAuthHandler::new, NewPortalHandler::new);

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        LoginHandlerContext context = new LoginHandlerContext((HttpServletRequest) servletRequest,
                (HttpServletResponse) servletResponse);
        LoginHandlerResult result = new LoginHandlerResult(context);
        try {
            for (BiFunction<LoginHandlerContext, LoginHandlerResult, ILoginHandler> factory : HANDLERS) {
                ILoginHandler handler = factory.apply(context, result);
                context.setLoginHandler(handler);
                handler.handle();
                if (result.isInterrupt()) {
                    return;
                }
            }
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            result.toLog();
        }
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
