/*
 * Request that sends the push channel id and push user id to the login server, along with the
 * install id, version and platform added by BaseRequest2.
 */
package unnamed;

import com.lorvifen.homework.utils.LejentUtils;

public class PushUserInfo extends BaseRequest2 {
    private String push_channel_id;
    private String push_user_id;

    public PushUserInfo(String push_channel_id, String push_user_id) {
        this.push_channel_id = push_channel_id;
        this.push_user_id = push_user_id;
    }

    public String getPushChannelId() {
        return push_channel_id;
    }

    public void setPushChannelId(String push_channel_id) {
        this.push_channel_id = push_channel_id;
    }

    public String getPushUserId() {
        return push_user_id;
    }

    public void setPushUserId(String push_user_id) {
        this.push_user_id = push_user_id;
    }

    @Override
    public String getUrl() {
        // Path is added to the base address in LejentUtils.LOGIN_SERVER_URL.
        return LejentUtils.LOGIN_SERVER_URL + "/update_user_push_info/";
    }

    @Override
    public String toString() {
        // Lists only the two push fields, not the inherited ones.
        return "push_channel_id = " + push_channel_id + " push_user_id = " + push_user_id;
    }
}
