/*
 * Error codes of open-API token checks.
 */
package kd.bos.login.service.openapi;

import kd.bos.exception.ErrorCode;

public class TokenErrorCode {
    /** 请求不是新版开放平台的签名方式，转由旧的令牌流程校验 */
    public static final ErrorCode OLD_VALIDWAY = new ErrorCode("api.token.old_validway", "old token validation");
    /**
     * The message is the bare %s template, so the text passed when raising this error becomes the
     * whole message.
     */
    public static final ErrorCode API_REQUEST_INVALID_PARAMETERS = new ErrorCode("api.request.invalid_parameters", "%s");
}
