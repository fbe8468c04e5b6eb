/*
 * Stand-in for the open-API engine's response: a status and a JSON body.
 */
package kd.bos.open.v3.common.http;

import java.util.Map;

public class RestApiResponse {
    private final HttpStatusCode status;
    private final Map<String, Object> body;

    public RestApiResponse(HttpStatusCode status, Map<String, Object> body) {
        this.status = status;
        this.body = body;
    }

    public HttpStatusCode getStatus() {
        return status;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
