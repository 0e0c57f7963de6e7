/*
 * Connects the push SDK to the app. startPush registers with the push service by API key; onBind
 * then reports the returned channel and user ids to the server, and onMessage turns each JSON
 * message into a receipt plus a local notification. onMessage and onNotificationClicked both go
 * through targetOf, so its single switch decides where every push leads and which notification id
 * it uses. No state is kept between callbacks, and each call works only from its arguments.
 */
package com.lorvifen.homework.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.lorvifen.chaochao.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GsonRequest;
import unnamed.LogUtil;
import unnamed.NetworkManager;
import unnamed.NetworkManager2;
import unnamed.NotificationHelper;
import unnamed.PushUserInfo;
import unnamed.ResponseBase;

/**
 * The app's push receiver. On binding it reports its push ids (/update_user_push_info/). A push
 * message is JSON {"type", "title", "content", "post_id", "message_id"}; the receiver confirms it
 * (/mark_receive_message/) and shows a notification that opens the screen of its type, with
 * IS_FROM_NOTIFICATION and NOTIFICATION_ID:
 * 1 answer to me and 2 question to me: the post's thread (id 100 and above);
 * 3 system message: the message list (id 1); 4 new follower: the friends list (id 5);
 * 5 a question got its answer: the question history (id 2); 6 come back: home (id 3);
 * 7 new version: home (id 4).
 */
public class LejentBaiduReceiver extends PushMessageReceiver {
    private static final String TAG = "LejentBaiduReceiver";
    /** The app's push key (a placeholder, as for the other SDKs). */
    private static final String API_KEY = "YOUR_BAIDU_PUSH_API_KEY";
    private static final String ACTIVITY_PACKAGE = "com.lorvifen.homework.activity.";

    /**
     * Passes the application context so the push SDK keeps no reference to an Activity.
     */
    public static void startPush(Context context) {
        PushManager.startWork(context.getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, API_KEY);
    }

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
                       String requestId) {
        // When the error code is non-zero, no ids are reported for this bind.
        if (errorCode != 0) {
            LogUtil.error(TAG, "bind failed, error " + errorCode);
            return;
        }
        // PushUserInfo carries both ids and gives its own request URL. The reply is only logged,
        // so a failed report is not retried here.
        PushUserInfo info = new PushUserInfo(channelId, userId);
        NetworkManager.getInstance().addToRequestQueue(new GsonRequest<ResponseBase, PushUserInfo>(info,
                info.getUrl(), new GsonRequest.JsonListener<ResponseBase>() {
            @Override
            public void onResponse(ResponseBase response) {
                LogUtil.info(TAG, "push ids sent");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.error(TAG, "sending push ids, error " + error);
            }
        }, ResponseBase.class));
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        JSONObject json;
        // Catching NullPointerException as well covers a null message string, along with malformed
        // JSON.
        try {
            json = new JSONObject(message);
        } catch (JSONException | NullPointerException e) {
            LogUtil.error(TAG, "bad push message " + message);
            return;
        }
        // A receipt is sent only for a positive message_id, and a missing id defaults to 0 and is
        // skipped. The receipt goes out before the type is checked, so a push of an unknown type
        // is still confirmed.
        long messageId = json.optLong("message_id", 0);
        if (messageId > 0) {
            NetworkManager2.getInstance().markReceiveMessage(messageId, json.optInt("type"), null);
        }
        // An unknown type gives null: the push is confirmed but shows no notification.
        Intent target = targetOf(context, json);
        if (target == null) {
            return;
        }
        String title = json.optString("title");
        // optString gives "" for a missing title, and the app name is used in its place.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        // The id comes from the extra that targetOf always sets, so the notification and the
        // intent it opens carry the same id. The 0 default is never used.
        NotificationHelper.show(context, target.getIntExtra("NOTIFICATION_ID", 0), title,
                json.optString("content"), target);
    }

    /** A notification the push service showed itself: opens the screen its custom content names. */
    @Override
    public void onNotificationClicked(Context context, String title, String description,
                                      String customContentString) {
        try {
            // A null or malformed customContentString ends in the catch below, and nothing is
            // opened.
            Intent target = targetOf(context, new JSONObject(customContentString));
            if (target != null) {
                // A receiver's context is not an Activity, so starting a screen from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(target);
            }
        } catch (JSONException | NullPointerException e) {
            LogUtil.error(TAG, "bad notification content " + customContentString);
        }
    }

    /** The screen a push of this type opens, or null for an unknown type. */
    private static Intent targetOf(Context context, JSONObject json) {
        // optInt gives 0 for a missing or non-numeric type, which reaches default and returns
        // null. post_id likewise defaults to 0.
        int type = json.optInt("type");
        long postId = json.optLong("post_id", 0);
        String activity;
        int notificationId;
        switch (type) {
            case 1:
            case 2:
                activity = "QuestionDiscusBoardActivity";
                // Thread ids start at 100, above the fixed ids 1 to 5. For example, post 1234567
                // gives 100 + 34567 = 34667. Posts whose ids differ by a multiple of 100000 get
                // the same id.
                notificationId = 100 + (int) (postId % 100000);
                break;
            case 3:
                activity = "MessageActivity";
                notificationId = 1;
                break;
            case 4:
                activity = "ViewFriendsActivity";
                notificationId = 5;
                break;
            case 5:
                activity = "QuestionHistoryActivity";
                notificationId = 2;
                break;
            case 6:
            case 7:
                activity = "MainActivity";
                // Type 6 gets 3 and type 7 gets 4, so each keeps its own notification id.
                notificationId = type == 6 ? 3 : 4;
                break;
            default:
                return null;
        }
        // Named, not referenced, so the receiver does not need the screens to build.
        Intent intent = new Intent().setClassName(context, ACTIVITY_PACKAGE + activity);
        intent.putExtra("IS_FROM_NOTIFICATION", true);
        intent.putExtra("NOTIFICATION_ID", notificationId);
        // IS_FROM_NOTIFICATION and NOTIFICATION_ID are always set. POST_ID is added only when the
        // push had a positive post_id.
        if (postId > 0) {
            intent.putExtra("POST_ID", postId);
        }
        return intent;
    }
}
