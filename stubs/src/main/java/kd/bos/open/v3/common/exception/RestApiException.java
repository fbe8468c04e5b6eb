/*
 * Stand-in for the open-API engine's exception carrying an HTTP status.
 */
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class RestApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final HttpStatusCode httpStatusCode;

    public RestApiException(String message, HttpStatusCode httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public HttpStatusCode getHttpStatusCode() {
        return httpStatusCode;
    }
}
