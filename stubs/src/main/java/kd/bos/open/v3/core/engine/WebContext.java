/*
 * Stand-in for the open-API engine's web context: writes REST answers and errors for one request.
 */
package kd.bos.open.v3.core.engine;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;

public class WebContext {
    private final HttpServletResponseWrapper responseWrapper;

    public WebContext(HttpServletRequest request, HttpServletResponse response) {
        this.responseWrapper = new HttpServletResponseWrapper(response);
    }

    public void writeResponse(RestApiResponse restApiResponse) {
        responseWrapper.writeResponse(restApiResponse);
    }

    /**
     * A RestApiException keeps its status; anything else is an internal server error.
     */
    public void writeException(Exception e) {
        HttpStatusCode status = e instanceof RestApiException ? ((RestApiException) e).getHttpStatusCode()
                : HttpStatusCode.INTERNAL_SERVER_ERROR;
        Map<String, Object> body = new HashMap<>(4);
        body.put("error_code", status.getValue() + "");
        body.put("error_message", e.getMessage());
        writeResponse(new RestApiResponse(status, body));
    }

    public HttpServletResponseWrapper getErrorResponseWrapper() {
        return responseWrapper;
    }
}
