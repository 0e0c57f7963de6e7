/*
 * Shows two task lists as one list: daily tasks first, then the others, with a heading on the
 * first row of each group. A tap on a task's button disables it and sends a claim through
 * TaskBonusTask. Failure re-enables it by isClaimable and shows the message; success redraws the
 * list and reports the new balance to UserTaskActivity. The lists are the caller's own, so changes
 * to them appear on the next redraw.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.UserTaskActivity;

import java.util.List;

/**
 * The task list of UserTaskActivity: the daily tasks, then the other tasks, each group under its
 * heading. A claimable task has a button that claims its reward through TaskBonusTask.
 */
public class UserTaskAdapter extends BaseAdapter {
    private final List<BonusTask> dailyTasks;
    private final List<BonusTask> otherTasks;
    private final UserTaskActivity activity;

    public UserTaskAdapter(List<BonusTask> dailyTasks, List<BonusTask> otherTasks, UserTaskActivity activity) {
        this.dailyTasks = dailyTasks;
        this.otherTasks = otherTasks;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Example: 3 daily and 2 other tasks give 5 rows.
        return dailyTasks.size() + otherTasks.size();
    }

    @Override
    public BonusTask getItem(int position) {
        // Positions past the daily tasks map into the other list, e.g. with 3 daily tasks position
        // 3 is other task 0.
        return position < dailyTasks.size() ? dailyTasks.get(position)
                : otherTasks.get(position - dailyTasks.size());
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when the lists change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_user_task, parent, false);
        }
        TextView groupView = (TextView) convertView.findViewById(R.id.tvUserTaskGroup);
        TextView nameView = (TextView) convertView.findViewById(R.id.tvUserTaskName);
        TextView descView = (TextView) convertView.findViewById(R.id.tvUserTaskDesc);
        TextView rewardView = (TextView) convertView.findViewById(R.id.tvUserTaskReward);
        Button button = (Button) convertView.findViewById(R.id.btnUserTask);

        final BonusTask task = getItem(position);
        // Heading rows are the first daily and the first other task; with no daily tasks both
        // tests hit position 0 and one heading shows.
        boolean firstOfGroup = position == 0 || position == dailyTasks.size();
        groupView.setVisibility(firstOfGroup ? View.VISIBLE : View.GONE);
        // The heading text comes from the task's flag, not from the list it sits in.
        groupView.setText(task.getFlag() == 0 ? "每日任务" : "其他任务");
        nameView.setText(task.getTaskName());
        descView.setText(task.getTaskDesc());
        rewardView.setText("+" + task.getReward() + "学币");
        // Status 1 "领取", 2 "已领取", 3 "签到"; any other value "未完成".
        switch (task.getStatus()) {
            case 1:
                button.setText("领取");
                break;
            case 2:
                button.setText("已领取");
                break;
            case 3:
                button.setText("签到");
                break;
            default:
                button.setText("未完成");
                break;
        }
        // Set on every bind, so a recycled button never keeps the previous row's state.
        button.setEnabled(task.isClaimable());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled at once so a second tap cannot send a second claim while the first is
                // pending.
                v.setEnabled(false);
                new TaskBonusTask(task, new TaskBonusTask.BonusCallback() {
                    @Override
                    public void showMessage(String msg) {
                        // After a failure the button returns to the state the task allows.
                        v.setEnabled(task.isClaimable());
                        activity.showMessage(msg);
                    }

                    @Override
                    public void onBonusGained(int accountBalance) {
                        // TaskBonusTask has set the task's status to 2 before this call, so the
                        // redraw shows it as claimed and sets the button from isClaimable.
                        notifyDataSetChanged();
                        activity.onBonusGained(accountBalance);
                    }
                }).execute();
            }
        });
        return convertView;
    }
}
