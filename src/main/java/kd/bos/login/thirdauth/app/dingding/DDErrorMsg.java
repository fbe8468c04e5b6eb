/*
 * Messages of the DingTalk sign-in errors by their code; null for an unknown code.
 */
package kd.bos.login.thirdauth.app.dingding;

import kd.bos.dataentity.resource.ResManager;

/**
 * The code doubles as the resource id under bos-login, with the Chinese text as the default
 * message.
 */
public class DDErrorMsg {
    private static final String BOS_LOGIN = "bos-login";

    public static String getCodeMsg(String code) {
        // A null code is switched as empty text, which falls through to default and gives null
        // rather than a NullPointerException.
        switch (code == null ? "" : code) {
            case "DDErrorMsg_2":
                return ResManager.loadKDString("钉钉登录：appkey为空。", code, BOS_LOGIN);
            case "DDErrorMsg_3":
                return ResManager.loadKDString("钉钉登录：未找到应用的appsecret，请检查钉钉集成配置。", code, BOS_LOGIN);
            case "DDErrorMsg_4":
                return ResManager.loadKDString("钉钉登录：access_token为空。", code, BOS_LOGIN);
            case "DDErrorMsg_5":
                // Messages 5, 10 and 13 hold a %s; DDUtils.checkReply uses the message as the
                // ErrorCode template and passes the errcode and errmsg as its argument.
                return ResManager.loadKDString("钉钉登录：获取用户ID失败：%s", code, BOS_LOGIN);
            case "DDErrorMsg_6":
                return ResManager.loadKDString("钉钉登录：获取用户信息失败。", code, BOS_LOGIN);
            case "DDErrorMsg_7":
                return ResManager.loadKDString("钉钉登录：用户邮箱为空。", code, BOS_LOGIN);
            case "DDErrorMsg_8":
                return ResManager.loadKDString("钉钉登录：用户手机号为空。", code, BOS_LOGIN);
            case "DDErrorMsg_9":
                return ResManager.loadKDString("钉钉登录：应用未启用。", code, BOS_LOGIN);
            case "DDErrorMsg_10":
                return ResManager.loadKDString("钉钉登录：获取access_token失败：%s", code, BOS_LOGIN);
            case "DDErrorMsg_13":
                return ResManager.loadKDString("钉钉登录：获取用户信息出错：%s", code, BOS_LOGIN);
            // Codes not listed here, such as DDErrorMsg_1, give null.
            default:
                return null;
        }
    }
}
