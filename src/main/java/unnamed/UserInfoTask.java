/*
 * Fetches the user's data and, when the reply has status 0 and an object at element 1, loads it
 * into UserInfo. The callback runs in every outcome, so callers can wait on it alone.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.lorvifen.homework.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the signed-in user's data (/get_user_info/) into UserInfo, then calls back, also when
 * the fetch failed or nobody is signed in.
 */
public class UserInfoTask {
    /**
     * Optional; set it before fetchUserInfo, since a later set replaces it and only the current
     * one is called.
     */
    private Callback callback;

    public interface Callback {
        void onFinish();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void fetchUserInfo() {
        NetworkManager2.getInstance().getUserInfo(new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    // The status must be 0 and element 1 must exist; otherwise UserInfo keeps its
                    // old data.
                    if (StatusDecoder.getFirstStatus(response) == 0 && array.length() > 1) {
                        JSONObject user = array.optJSONObject(1);
                        if (user != null) {
                            UserInfo.getInstance().initWithJSONObject(user);
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are logged and still lead to finish below.
                    LogUtil.e("UserInfoTask", "reading user info, error " + e);
                }
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors call back too, without touching UserInfo.
                finish();
            }
        });
    }

    private void finish() {
        // With no callback set, the fetch runs silently.
        if (callback != null) {
            callback.onFinish();
        }
    }
}
