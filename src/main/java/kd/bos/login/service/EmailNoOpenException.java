/*
 * Raised when a code should go out by mail but no mail channel is set up.
 */
package kd.bos.login.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;

public class EmailNoOpenException extends KDException {
    private static final long serialVersionUID = 1L;

    public EmailNoOpenException() {
        super(LoginErrorCode.loginBizException, ResManager.loadKDString("未开启邮件发送渠道，请联系管理员。", "EmailNoOpenException_0", "bos-login"));
    }
}
