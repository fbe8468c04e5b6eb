/*
 * Stand-in for the platform's action dispatcher: /auth/<name>.do calls the action method that the
 * servlet's init parameter <name> names as "class#method", with the request and response.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionDispatcherServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        String name = path.replaceFirst("^/", "").replaceFirst("\\.do$", "");
        String target = getInitParameter(name);
        if (target == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String[] classAndMethod = target.split("#");
        try {
            Class<?> actionClass = Class.forName(classAndMethod[0]);
            Method method = actionClass.getMethod(classAndMethod[1], HttpServletRequest.class, HttpServletResponse.class);
            method.invoke(actionClass.getDeclaredConstructor().newInstance(), request, response);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }
}
