/*
 * Subclasses pair a check, isNeedHandle, that decides from the request whether they apply, with
 * appAuthtication. That method performs the third-party authentication and reports success, the
 * user identifier and its kind in an AppAuthResult.
 */
package kd.bos.login.thirdauth.app;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class ThirdAppAuthtication {

    /**
     * 判断逻辑是否需要由当前类处理
     *
     * @param request
     * @param currentCenter
     * @return
     */
    public abstract boolean isNeedHandle(HttpServletRequest request, Account currentCenter);

    /**
     * 执行第三方应用认证并返回认证结果
     *
     * @param request
     * @param currentCenter
     * @return
     */
    public abstract AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter);

}
