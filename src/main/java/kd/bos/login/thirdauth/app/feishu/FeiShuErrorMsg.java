/*
 * Messages of the Feishu sign-in errors by their code; null for an unknown code.
 */
package kd.bos.login.thirdauth.app.feishu;

import kd.bos.dataentity.resource.ResManager;

public class FeiShuErrorMsg {
    private static final String BOS_LOGIN = "bos-login";

    /**
     * The code doubles as the resource key in bos-login. A null code is switched on as "" and
     * falls to default, so it returns null instead of throwing. Messages 9 and 10 keep a %s
     * placeholder for the failure detail.
     */
    public static String getCodeMsg(String code) {
        switch (code == null ? "" : code) {
            case "FeiShuErrorMsg_3":
                return ResManager.loadKDString("飞书登录：app_id为空。", code, BOS_LOGIN);
            case "FeiShuErrorMsg_5":
                return ResManager.loadKDString("飞书登录：未找到应用的app_secret，请检查飞书集成配置。", code, BOS_LOGIN);
            case "FeiShuErrorMsg_9":
                return ResManager.loadKDString("飞书登录：获取app_access_token失败：%s", code, BOS_LOGIN);
            case "FeiShuErrorMsg_10":
                return ResManager.loadKDString("飞书登录：获取用户身份失败：%s", code, BOS_LOGIN);
            case "FeiShuErrorMsg_11":
                return ResManager.loadKDString("飞书登录：用户的手机号和邮箱都为空。", code, BOS_LOGIN);
            default:
                return null;
        }
    }
}
