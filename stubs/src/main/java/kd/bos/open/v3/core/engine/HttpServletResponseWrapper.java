/*
 * Stand-in for the open-API engine's response writer: the status and the JSON body.
 */
package kd.bos.open.v3.core.engine;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

import kd.bos.open.v3.common.http.RestApiResponse;

public class HttpServletResponseWrapper {
    private final HttpServletResponse response;

    public HttpServletResponseWrapper(HttpServletResponse response) {
        this.response = response;
    }

    public void writeResponse(RestApiResponse restApiResponse) {
        try {
            response.setStatus(restApiResponse.getStatus().getValue());
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSON.toJSONString(restApiResponse.getBody()));
            response.getWriter().flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
