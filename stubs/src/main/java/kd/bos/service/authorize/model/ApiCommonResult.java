/*
 * Stand-in for the open-API authorize service's answer: success, error code and data.
 */
package kd.bos.service.authorize.model;

public class ApiCommonResult<T> {
    private final boolean status;
    private final String errorCode;
    private final T data;

    public ApiCommonResult(boolean status, String errorCode, T data) {
        this.status = status;
        this.errorCode = errorCode;
        this.data = data;
    }

    public boolean getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public T getData() {
        return data;
    }
}
