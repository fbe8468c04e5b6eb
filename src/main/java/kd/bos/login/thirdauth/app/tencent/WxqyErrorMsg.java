/*
 * Messages of the WeCom sign-in errors by their code; null for an unknown code.
 */
package kd.bos.login.thirdauth.app.tencent;

import kd.bos.dataentity.resource.ResManager;

public class WxqyErrorMsg {
    private static final String BOS_LOGIN = "bos-login";

    /**
     * A null code is switched on as "" and returns null, as does any unknown code. The code is
     * also the resource key in bos-login. In the shown code, WxqyhUtils raises codes 6, 10 and 20
     * for failed calls, 17 for errcode 60020, and 21 and 9 for a missing config and a missing
     * mobile/email. WxqyhScanStrategy falls back to code 7.
     */
    public static String getCodeMsg(String code) {
        switch (code == null ? "" : code) {
            case "WxqyErrorMsg_2":
                return ResManager.loadKDString("企业微信登录：应用的corpsecret为空。", code, BOS_LOGIN);
            case "WxqyErrorMsg_4":
                return ResManager.loadKDString("企业微信登录：agentid为空。", code, BOS_LOGIN);
            case "WxqyErrorMsg_5":
                return ResManager.loadKDString("企业微信登录：access_token为空。", code, BOS_LOGIN);
            case "WxqyErrorMsg_6":
                // The %s placeholders in codes 6, 10, 17 and 20 are for the failure detail;
                // WxqyhUtils.get passes that detail as the KDException's second argument.
                return ResManager.loadKDString("企业微信登录：获取access_token失败：%s", code, BOS_LOGIN);
            case "WxqyErrorMsg_7":
                return ResManager.loadKDString("企业微信登录：获取用户信息失败。", code, BOS_LOGIN);
            case "WxqyErrorMsg_8":
                return ResManager.loadKDString("企业微信登录：该企业微信用户未绑定平台用户。", code, BOS_LOGIN);
            case "WxqyErrorMsg_9":
                return ResManager.loadKDString("企业微信登录：未取到用户的手机号、邮箱或绑定用户。", code, BOS_LOGIN);
            case "WxqyErrorMsg_10":
                return ResManager.loadKDString("企业微信登录：根据code获取用户失败：%s", code, BOS_LOGIN);
            case "WxqyErrorMsg_17":
                // WxqyhUtils.get picks this code for errcode 60020 whatever call was made, in
                // place of that call's own code.
                return ResManager.loadKDString("企业微信登录：服务器地址不在应用的可信IP中：%s", code, BOS_LOGIN);
            case "WxqyErrorMsg_20":
                return ResManager.loadKDString("企业微信登录：获取用户信息出错：%s", code, BOS_LOGIN);
            case "WxqyErrorMsg_21":
                return ResManager.loadKDString("企业微信登录：未找到该corpid和agentid的企业微信配置。", code, BOS_LOGIN);
            case "WxqyErrorMsg_22":
                return ResManager.loadKDString("企业微信登录：该企业微信配置未启用。", code, BOS_LOGIN);
            default:
                return null;
        }
    }
}
