/*
 * Shows the signed-in user's task lists and account balance, which one network request fetches.
 * loadTasks starts the request, TaskListCallback stores the raw reply in resultJson (null on
 * error), and renderTaskResult parses it into dailyTasks and otherTasks and shows them through one
 * adapter. isLoading is set in loadTasks and cleared in renderTaskResult, so only one request is
 * in flight at a time. The retry dialog and a result with request code 64 start new loads.
 */
package com.lorvifen.homework.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;
import com.lorvifen.homework.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BonusTask;
import unnamed.LogUtils;
import unnamed.NetworkManager2;
import unnamed.NetworkUtils;
import unnamed.PrefsHelper;
import unnamed.ResponseCallback;
import unnamed.StatusDecoder;
import unnamed.TaskBonusTask;
import unnamed.ToastUtil;
import unnamed.UserTaskAdapter;

public class UserTaskActivity extends BackActionBarActivity implements TaskBonusTask.BonusCallback {
    private static final String TAG = "UserTaskActivity";
    /**
     * Created on the first render, then only cleared and refilled by parseTaskList and never
     * reassigned.
     */
    private ArrayList<BonusTask> dailyTasks; // 每日任务
    private ArrayList<BonusTask> otherTasks; // 其他任务
    private TextView taskEmptyView; // 空视图
    private TextView accountBalanceView; // 账户余额
    private ListView taskListView; // 任务列表
    private UserTaskAdapter taskAdapter; // 任务列表适配器
    private String resultJson; // 返回结果Json文本
    /**
     * Guards loadTasks so a second tap or a retry cannot start a parallel task-list request.
     * It is cleared only in renderTaskResult, which both the success and the error callback reach.
     */
    private boolean isLoading = false; // 是否加载中

    /**
     * 解析任务列表
     *
     * @param data 任务列表字符串
     * @param list 集合实例
     * @param flag 标记
     */
    private void parseTaskList(String data, ArrayList<BonusTask> list, int flag) {
        // Clearing first means a reload never keeps rows from an earlier reply. If parsing fails
        // part way, the catch only logs, and the list keeps the items added so far. flag goes into
        // every BonusTask unchanged: renderTaskResult passes 0 for daily tasks and 1 for the
        // others.
        try {
            if (list == null)
                throw new IllegalArgumentException("taskList is null");
            list.clear();
            JSONArray array = new JSONArray(data);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                String item = array.getString(i);
                LogUtils.debug(TAG, "task item is : " + item);
                JSONObject object = new JSONObject(item);
                BonusTask bonusTask = new BonusTask(object, flag);
                // ~签到任务状态为3时将签到状态记录为0
                if (bonusTask.getTaskName().equals("每日签到") && bonusTask.getStatus() == 3) {
                    PrefsHelper.getInstance().putFirstInt("sign_in_status", 0).commit();
                }
                list.add(bonusTask);
            }
        } catch (Exception ex) {
            LogUtils.error(TAG, "getTaskListFromResult, error: " + ex.toString());
        }
    }

    /**
     * 加载任务列表
     */
    private void loadTasks() {
        // The network check runs first. While a load is in flight, further taps and retries do
        // nothing.
        if (NetworkUtils.checkNetworkOrToast() && !isLoading) {
            isLoading = true;
            showProgress("加载中..");
            NetworkManager2.getInstance().getTaskList(new TaskListCallback());
        }
    }

    // 重新加载
    private void showRetryDialog(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_single_button, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        TextView dialogTitleText = (TextView) dialogView.findViewById(R.id.tvSingleButtonDialog);
        Button dialogBtn = (Button) dialogView.findViewById(R.id.btnSingleButtonDialog);
        dialogBtn.setText("刷新我的任务");
        dialogTitleText.setText(msg);
        dialogBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The retry goes through loadTasks, so it still obeys the network check and
                // isLoading.
                loadTasks();
            }
        });
        dialog.show();
    }

    // 渲染内容
    private void renderTaskResult() {
        // Both callbacks land here, so the flag and the progress indicator are reset before any
        // parsing.
        isLoading = false;
        dismissProgress();
        if (dailyTasks == null)
            dailyTasks = new ArrayList<>();
        if (otherTasks == null)
            otherTasks = new ArrayList<>();
        if (resultJson == null) {
            ToastUtil.show("加载失败");
        } else {
            // reset the account balance
            accountBalanceView.setText("" + UserInfo.getInstance().getAccount_balance());
            // The reply is a JSON array whose element 1 is the daily task array and element 2 the
            // other tasks. With a non-zero status the lists keep their earlier contents and are
            // shown again below.
            if (StatusDecoder.getFirstStatus(resultJson) == 0) {
                JSONArray list;
                try {
                    list = new JSONArray(resultJson);
                    String dailyTaskListString = list.getString(1);
                    String otherTaskListString = list.getString(2);
                    parseTaskList(dailyTaskListString, dailyTasks, 0);
                    parseTaskList(otherTaskListString, otherTasks, 1);
                } catch (Exception e) {
                    LogUtils.error(TAG, "processing Result: error info: " + e.toString());
                }
            } else {
                ToastUtil.show("加载失败");
            }
            // With both lists empty, the empty view appears and any existing adapter is notified
            // so it drops the old rows.
            if (dailyTasks.size() == 0 && otherTasks.size() == 0) {
                taskEmptyView.setVisibility(View.VISIBLE);
                if (taskAdapter != null)
                    taskAdapter.notifyDataSetChanged();
            } else
                bindTaskAdapter();
        }
    }

    // 设置或刷新任务列表适配器
    private void bindTaskAdapter() {
        // Built once over the two list objects. Later loads only notify it, relying on
        // parseTaskList refilling those same lists in place.
        if (taskAdapter == null) {
            taskAdapter = new UserTaskAdapter(dailyTasks, otherTasks, this);
            taskListView.setAdapter(taskAdapter);
        } else {
            taskAdapter.notifyDataSetChanged();
        }
    }

    // 如果是登陆状态则加载数据
    private void loadTasksIfLoggedIn() {
        if (LejentUtils.isLoggedIn(this))
            loadTasks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 64 reloads; results for any other request code are ignored.
        if (requestCode == 64) {
            loadTasksIfLoggedIn();
        }
    }

    /**
     * 设置前往商城按钮
     */
    public void setupMallButton() {
        LinearLayout taskMallButton = (LinearLayout) findViewById(R.id.llGoToMall);
        taskMallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserTaskActivity.this, MallActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_task;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的任务");
        taskEmptyView = (TextView) findViewById(R.id.tvUserTaskEmpty);
        accountBalanceView = (TextView) findViewById(R.id.tvUserTaskAccountBalance);
        accountBalanceView.setText("" + UserInfo.getInstance().getAccount_balance());
        setupMallButton();
        taskListView = (ListView) findViewById(R.id.lvUserTask);
        View footerView = LayoutInflater.from(this).inflate(R.layout.question_history_footer_view, null);
        // 15 dp is converted to pixels for this screen (e.g. 30 px at density 2.0). It gives the
        // height of a disabled footer that pads the end of the list.
        int height = (int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
                .getDisplayMetrics());
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height));
        footerView.setEnabled(false);
        // Added before any adapter exists, because bindTaskAdapter sets one only after the first
        // reply.
        taskListView.addFooterView(footerView);
        loadTasksIfLoggedIn();
    }

    /**
     * 显示信息
     *
     * @param msg 信息字符串
     */
    @Override
    public void showMessage(String msg) {
        showRetryDialog(msg);
    }

    @Override
    public void onBonusGained(int accountBalance) {
        // The new balance shows at once; the next reply's renderTaskResult replaces it with
        // UserInfo's value.
        accountBalanceView.setText("" + accountBalance);
        // update the shared preference
        PrefsHelper.getInstance().putFirstInt("ACCOUNT_BALANCE", accountBalance).commit();
    }

    /**
     * 任务列表回调类
     *
     * @className TaskListCallback
     */
    class TaskListCallback extends ResponseCallback<String> {
        @Override
        public void onErrorResponse(VolleyError error) {
            // An error stores null, so renderTaskResult shows the failure toast and leaves the
            // lists unchanged.
            resultJson = null;
            renderTaskResult();
        }

        @Override
        public void onResponse(String response) {
            resultJson = response;
            renderTaskResult();
        }
    }
}
