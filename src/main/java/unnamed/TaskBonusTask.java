/*
 * Sends a reward claim for one task and turns the reply into either a message or a new balance for
 * the caller. On status 0 it marks the task with status 2, stores the new balance in UserInfo,
 * toasts any server text, then calls onBonusGained. Any other status, or a network error, goes to
 * showMessage instead.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.lorvifen.homework.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/** Claims the reward of a done task (/get_task_reward/) and reports the new coin balance. */
public class TaskBonusTask {

    /**
     * The request started by execute calls one of these two methods for each reply or error.
     */
    public interface BonusCallback {
        /** A refusal or failure, as the server worded it. */
        void showMessage(String msg);

        /**
         * Receives the same balance that was just written to UserInfo.
         */
        void onBonusGained(int accountBalance);
    }

    private final BonusTask task;
    private final BonusCallback callback;

    public TaskBonusTask(BonusTask task, BonusCallback callback) {
        this.task = task;
        this.callback = callback;
    }

    public void execute() {
        NetworkManager2.getInstance().getTaskReward(task.getTaskId(), new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                if (StatusDecoder.getFirstStatus(response) != 0) {
                    String msg = StatusDecoder.getMessage(response);
                    // An empty server message falls back to the fixed refusal text.
                    callback.showMessage(msg.isEmpty() ? "领取失败" : msg);
                    return;
                }
                // Fallback used when the reply carries no balance: the stored balance plus the
                // task's reward, e.g. 100 + 20 = 120. A reply whose second element holds
                // "account_balance" 130 overrides it.
                int balance = UserInfo.getInstance().getAccount_balance() + task.getReward();
                try {
                    JSONObject data = new JSONArray(response).optJSONObject(1);
                    if (data != null) {
                        balance = data.optInt("account_balance", balance);
                    }
                } catch (Exception e) {
                    // A malformed body is only logged; the fallback balance stands and the claim
                    // still counts as gained.
                    LogUtil.e("TaskBonusTask", "reading reward reply, error " + e);
                }
                // Status 2 is the state UserTaskAdapter labels "已领取", so a redraw after the
                // callback shows the task as claimed.
                task.setStatus(2);
                UserInfo.getInstance().setAccount_balance(balance);
                String msg = StatusDecoder.getMessage(response);
                if (!msg.isEmpty()) {
                    ToastUtil.show(msg);
                }
                callback.onBonusGained(balance);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures get a fixed text, not the server's.
                callback.showMessage("网络连接错误,请稍后重试");
            }
        });
    }
}
