/*
 * Builds and runs a report dialog offering five reasons, used for posts, replies, post comments
 * and users. The constructors store the target ids and mode before createDialog, because bindViews
 * reads reportMode, postCommentId and replyUser to choose the title and the wording of items four
 * and five. Picking a reason keeps one check box ticked and stores its text in reportType. Submit
 * sends that text with the ids through NetworkManager2, and the reply comes back to handleResponse
 * as a toast. The dialog is shown only after LejentUtils.checkLogin passes, whether through
 * startReport or through this object's own click.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.activity.BackActionBarActivity;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.User;
import com.lorvifen.homework.utils.LejentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportPlayerDialog implements View.OnClickListener {

    /**
     * Mode values held in reportMode. They choose the title and the item texts in bindViews, and
     * REPORT_TYPE_USER is set by the replyUser constructor.
     */
    public static final int REPORT_TYPE_POST = 1;
    public static final int REPORT_TYPE_REPLY = 2;
    public static final int REPORT_TYPE_POST_COMMENT = 4;
    public static final int REPORT_TYPE_USER = 5;

    private BackActionBarActivity activity;
    private LinearLayout itemLayoutOne;
    private LinearLayout itemLayoutTwo;
    private LinearLayout itemLayoutThree;
    private LinearLayout itemLayoutFour;
    private LinearLayout itemLayoutFive;

    /**
     * Parallel lists built in bindViews: index i of itemLayouts, checkBoxes and itemTexts refers
     * to the same reason row. setupListeners and selectReportItem rely on that pairing.
     */
    private List<LinearLayout> itemLayouts;

    private TextView reportTitle;
    private List<TextView> itemTexts;
    private TextView itemTextOne;
    private TextView itemTextTwo;
    private TextView itemTextThree;
    private TextView itemTextFour;
    private TextView itemTextFive;

    private CheckBox checkBoxOne;
    private CheckBox checkBoxTwo;
    private CheckBox checkBoxThree;
    private CheckBox checkBoxFour;
    private CheckBox checkBoxFive;

    private List<CheckBox> checkBoxes;

    private TextView submitButton;
    private Dialog dialog;

    private static final String TAG = "ViewReportPlayerListener *** ";
    /**
     * Text of the last chosen reason, sent as report_type. It is not cleared when boxes are
     * unticked, so hasSelection, not this field, decides whether a report is sent.
     */
    private String reportType;

    private long postId;
    /**
     * A value above 0 is sent as post_comment_id, and -1 picks the post title in post-comment
     * mode. The user-report constructor leaves it at 0, so it is not sent.
     */
    private long postCommentId;

    private int reportMode;
    private View dialogView;
    private User replyUser;

    /**
     * The fields are set before createDialog because the dialog's views are configured from them
     * while it is being built.
     */
    public ReportPlayerDialog(BackActionBarActivity activity, long postId, long postCommentId, int reportMode) {
        this.activity = activity;
        this.reportMode = reportMode;
        this.postId = postId;
        this.postCommentId = postCommentId;
        this.dialog = createDialog();
    }

    /**
     * Used to report a user: reportMode is forced to REPORT_TYPE_USER and the title names
     * replyUser.
     */
    public ReportPlayerDialog(BackActionBarActivity activity, long postId, User replyUser) {
        this.activity = activity;
        this.postId = postId;
        this.replyUser = replyUser;
        this.reportMode = REPORT_TYPE_USER;
        this.dialog = createDialog();
    }

    private void bindClickListener(View view) {
        // Attached to each check box. The box has already toggled itself by the time onClick runs,
        // so selectReportItem only has to untick the others.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectReportItem(v);
            }
        });
    }

    // keeps only the given check box selected and remembers its text as the report reason
    private void selectReportItem(View v) {
        // Matching is by view id, so the five check boxes need distinct ids in the layout. For
        // example, tapping box three stores item three's text and unticks boxes one, two, four and
        // five.
        for (int i = 0; i < checkBoxes.size(); ++i) {
            if (v.getId() == checkBoxes.get(i).getId()) {
                reportType = itemTexts.get(i).getText().toString();
                AppLog.info(TAG, "report content is: " + reportType);
            } else {
                checkBoxes.get(i).setChecked(false);
            }
        }
    }

    private Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflated with no parent. bindViews and setupListeners then run before the view goes into
        // the builder, since both need dialogView.
        dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_report_player, null);
        bindViews();
        setupListeners();
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        // Cancelling with Back or an outside tap clears the ticks so the next show starts empty;
        // reportType keeps its old value.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLog.info(TAG, "cancel dialog ");
                uncheckAll();
            }
        });
        return dialog;
    }

    private void bindViews() {
        AppLog.info(TAG, "reply id " + postCommentId);
        itemLayoutOne = (LinearLayout) dialogView.findViewById(R.id.llItemOne);
        itemLayoutTwo = (LinearLayout) dialogView.findViewById(R.id.llItemTwo);
        itemLayoutThree = (LinearLayout) dialogView.findViewById(R.id.llItemThree);
        itemLayoutFour = (LinearLayout) dialogView.findViewById(R.id.llItemFour);
        itemLayoutFive = (LinearLayout) dialogView.findViewById(R.id.llItemFive);
        itemLayouts = new ArrayList<LinearLayout>();
        itemLayouts.add(itemLayoutOne);
        itemLayouts.add(itemLayoutTwo);
        itemLayouts.add(itemLayoutThree);
        itemLayouts.add(itemLayoutFour);
        itemLayouts.add(itemLayoutFive);


        reportTitle = (TextView) dialogView.findViewById(R.id.reportTitle);

        checkBoxOne = (CheckBox) dialogView.findViewById(R.id.cbSelectedOne);
        checkBoxTwo = (CheckBox) dialogView.findViewById(R.id.cbSelectedTwo);
        checkBoxThree = (CheckBox) dialogView.findViewById(R.id.cbSelectedThree);
        checkBoxFour = (CheckBox) dialogView.findViewById(R.id.cbSelectedFour);
        checkBoxFive = (CheckBox) dialogView.findViewById(R.id.cbSelectedFive);
        checkBoxes = new ArrayList<CheckBox>();
        checkBoxes.add(checkBoxOne);
        checkBoxes.add(checkBoxTwo);
        checkBoxes.add(checkBoxThree);
        checkBoxes.add(checkBoxFour);
        checkBoxes.add(checkBoxFive);

        itemTextOne = (TextView) dialogView.findViewById(R.id.tvItemOne);
        itemTextTwo = (TextView) dialogView.findViewById(R.id.tvItemTwo);
        itemTextThree = (TextView) dialogView.findViewById(R.id.tvItemThree);
        itemTextFour = (TextView) dialogView.findViewById(R.id.tvItemFour);
        itemTextFive = (TextView) dialogView.findViewById(R.id.tvItemFive);

        final LinearLayout itemLayoutFive = (LinearLayout) dialogView.findViewById(R.id.llItemFive);

        // Items one to three keep their layout text in every mode; only the title and items four
        // and five change.
        if (reportMode == REPORT_TYPE_POST) {
            reportTitle.setText("举  报  题  目");
            itemTextFour.setText(activity.getResources().getString(R.string.report_post_item_four));
            itemTextFive.setText(activity.getResources().getString(R.string.report_post_item_five));
        } else if (reportMode == REPORT_TYPE_REPLY) {
            reportTitle.setText("举  报  回  复");
            itemTextFour.setText(activity.getResources().getString(R.string.report_replay_four));
            itemTextFive.setText(activity.getResources().getString(R.string.report_replay_five));
        } else if (reportMode == REPORT_TYPE_POST_COMMENT) {
            // -1 marks a report on the post itself and any other id marks a reply. In this mode
            // the fifth row is hidden, leaving four reasons.
            if (-1 == postCommentId) {
                reportTitle.setText("举  报  帖  子");
            } else {
                reportTitle.setText("举  报  回  复");
            }

            itemLayoutFive.setVisibility(View.GONE);
            itemTextFour.setText(activity.getResources().getString(R.string.report_desert_four));
        } else if (reportMode == REPORT_TYPE_USER) {
            // Falls back to a generic title when no user is given.
            reportTitle.setText("举报" + (replyUser == null ? "用户" : replyUser.getUserName()));
            itemTextFour.setText(activity.getResources().getString(R.string.report_replay_four));
            itemTextFive.setText(activity.getResources().getString(R.string.report_replay_five));
        }

        // Built after the texts are set and in the same order as checkBoxes, so index i maps a box
        // to its reason text.
        itemTexts = new ArrayList<TextView>();
        itemTexts.add(itemTextOne);
        itemTexts.add(itemTextTwo);
        itemTexts.add(itemTextThree);
        itemTexts.add(itemTextFour);
        itemTexts.add(itemTextFive);

        submitButton = (TextView) dialogView.findViewById(R.id.ibCheck);
    }

    private void setupListeners() {
        int i = 0;
        // The counter pairs each row with the check box at the same index.
        for (LinearLayout itemLayout : itemLayouts) {
            final CheckBox checkBox = checkBoxes.get(i++);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row toggles its box. Only ticking runs selectReportItem, so
                    // unticking leaves the other boxes and reportType as they were.
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                        selectReportItem(checkBox);
                    }
                }
            });
        }

        for (CheckBox checkBox : checkBoxes) {
            bindClickListener(checkBox);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing ticked, a toast appears and the dialog stays open. Otherwise the
                // report is sent and the dialog closes at once, without waiting for the reply.
                if (hasSelection()) {
                    submitReport();
                } else {
                    ToastUtil.showToast("您还没有选择任何举报理由");
                    return;
                }
                dismissDialog();
            }
        });
    }

    private boolean hasSelection() {
        boolean hasSelection = false;
        for (CheckBox checkBox : checkBoxes) {
            // Checks every box and returns true if any one of them is ticked.
            hasSelection = checkBox.isChecked() ? true : hasSelection;
        }
        return hasSelection;
    }

    private void dismissDialog() {
        // Guarded so that dismissing a hidden or never-shown dialog does nothing, including
        // leaving the ticks as they are.
        if (dialog != null && dialog.isShowing()) {
            uncheckAll();
            dialog.dismiss();
        }
    }

    private void uncheckAll() {
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setChecked(false);
        }
    }

    private void submitReport() {
        Map<String, String> params = new HashMap<>();
        // post_id and report_type are always sent. The other two keys are added only when there is
        // a comment id above zero or a reply user.
        params.put("post_id", String.valueOf(postId));
        params.put("report_type", String.valueOf(reportType));
        if (postCommentId > 0L) {
            params.put("post_comment_id", String.valueOf(postCommentId));
        }

        if (replyUser != null) {
            params.put("reply_user_id", String.valueOf(replyUser.getUserId()));
        }

        NetworkManager2.getInstance().commentReport(params, new ReportCallback());
    }

    public void show() {
        dialog.show();
    }

    protected void handleResponse(String result) {
        if (result == null) {
            ToastUtil.showToast(LorvifenApplication.getInstance().getResources().getString(R.string.report_error));
        } else {
            try {
                // The reply is read as a JSON array whose first element is a string. StatusDecoder
                // turns that string into a status: 0 shows the thanks toast and any other value
                // shows the error toast.
                int status = StatusDecoder.getStatus(new JSONArray(result).getString(0));
                if (status == 0) {
                    ToastUtil.showToast(LorvifenApplication.getInstance().getResources().getString(R.string.thanks_report));
                } else {
                    ToastUtil.showToast(LorvifenApplication.getInstance().getResources().getString(R.string.report_error));
                }
            } catch (JSONException e) {
                // A reply that fails to parse is only logged, so the user sees no toast in that
                // case.
                e.printStackTrace();
            }
        }
    }

    public void startReport() {
        showIfLoggedIn();
    }

    public void showIfLoggedIn() {
        // Nothing is shown when checkLogin returns false.
        if (LejentUtils.checkLogin(activity)) {
            show();
        } else {
            return;
        }
    }

    /**
     * Lets the dialog object be set directly as a view's click listener; the clicked view itself
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        showIfLoggedIn();
    }

    class ReportCallback extends ResponseCallback<String> {

        @Override
        public void onFailure(VolleyError error) {
            // A network failure takes the same path as a null result and shows the error toast.
            ReportPlayerDialog.this.handleResponse(null);
        }

        @Override
        public void onSuccess(String result) {
            // ResponseCallback has a handleResponse of its own, which would hide the dialog's.
            ReportPlayerDialog.this.handleResponse(result);
        }
    }
}
