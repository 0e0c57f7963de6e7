/*
 * Holds one coin task read from the server's JSON, together with the list flag it belongs to. Its
 * status can be changed after a reward is claimed.
 */
package unnamed;

import org.json.JSONObject;

/**
 * One coin task of the task list. Status: 0 not done, 1 done and its reward claimable, 2 reward
 * claimed, 3 sign-in not yet done today (claiming it signs in). Flag 0 daily task, 1 other task.
 */
public class BonusTask {
    private long taskId;
    private String taskName;
    private String taskDesc;
    private int reward;
    private int status;
    private int flag;

    public BonusTask(JSONObject json, int flag) {
        // Missing numbers read as 0 and missing texts as "", so a task missing its status reads as
        // not done.
        taskId = json.optLong("task_id");
        taskName = json.optString("task_name", "");
        taskDesc = json.optString("task_desc", "");
        reward = json.optInt("reward");
        status = json.optInt("status");
        this.flag = flag;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public int getReward() {
        return reward;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Callers set the new status after a claim, for example 2 once the reward is taken.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getFlag() {
        return flag;
    }

    /** The reward can be taken now (a done task, or today's sign-in). */
    public boolean isClaimable() {
        // Statuses 1 and 3 can be claimed; 0 and 2 cannot.
        return status == 1 || status == 3;
    }
}
