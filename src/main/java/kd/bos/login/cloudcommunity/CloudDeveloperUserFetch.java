/*
 * Reads the cloud-community user an access token stands for (cloud_developer.properties user_url), as the
 * community answers it: {"data":{"uid":..,"nickname":..,"mobile":..,"email":..}}.
 */
package kd.bos.login.cloudcommunity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cloudcommunity.api.CommunityUser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * Makes a single GET per call and turns the reply's data object into a UserData.
 */
class CloudDeveloperUserFetch {
    private static final Log logger = LogFactory.getLog(CloudDeveloperUserFetch.class);

    /**
     * 令牌对应的云社区用户；应答中没有用户时为null
     */
    static UserData getUserInfo(String accessToken) throws IOException {
        Map<String, String> headers = new HashMap<>(2);
        // The token is sent as a Bearer header. For example, token "abc" is sent as
        // "Authorization: Bearer abc", and no query parameters are added.
        headers.put("Authorization", "Bearer " + accessToken);
        String responseBody = HttpClientUtils.get(CloudDeveloperHttpService.getConfig("user_url"), headers, null);
        JSONObject data = JSONObject.parseObject(responseBody).getJSONObject("data");
        // A missing data object and a missing uid both give null, with an info log. The other
        // three fields are not checked and may be null.
        if (data == null || data.getLong("uid") == null) {
            logger.info("CloudDeveloperUserFetch-Message: no user in the reply");
            return null;
        }
        // getLongValue reads the uid already checked to be non-null just above. The nickname,
        // mobile and email are passed through as found.
        return new UserData(data.getLongValue("uid"), data.getString("nickname"), data.getString("mobile"), data.getString("email"));
    }

    /**
     * An immutable value. The uid is exposed on its own, and the platform's CommunityUser is built
     * from all four fields in the same order.
     */
    static class UserData {
        private final long uid;
        private final String nickName;
        private final String mobile;
        private final String email;

        UserData(long uid, String nickName, String mobile, String email) {
            this.uid = uid;
            this.nickName = nickName;
            this.mobile = mobile;
            this.email = email;
        }

        long getUid() {
            return uid;
        }

        CommunityUser convertCommunityUser() {
            return new CommunityUser(uid, nickName, mobile, email);
        }
    }
}
