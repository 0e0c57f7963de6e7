/*
 * Dialog that shows a teacher's name and online status and asks the user for a yes-or-no choice.
 * initView inflates the layout and routes both buttons to onClick, which records the choice and
 * calls submit. submit dismisses the dialog, saves the choice under SETTING_AUTO_RECOMMAND and
 * hands it to the listener. setName and setStatus write to views that initView creates, so they
 * depend on it having run.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

//老师正忙对话框
public class TeacherBusyDialog extends BaseDialog {

    public TeacherBusyDialog(Context ctx) {
        super(ctx);
    }

    public TeacherBusyDialog(Context ctx, OnChoiceListener mListener) {
        super(ctx);
        this.setListener(mListener);
    }
    TextView nameView;
    TextView statusView;
    TextView negativeButton;
    TextView positiveButton;

    private OnChoiceListener listener;
    private boolean isRecommend;

    public void setStatus(int onlineStatus){
        // Status 2 shows the busy text; every other value shows the just-went-offline text.
        switch (onlineStatus){
            case 2:
                statusView.setText("正在忙碌中");break;
            default:
                statusView.setText("刚刚离线了");break;
        }
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_teacher_first_busy, null);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        statusView = (TextView) view.findViewById(R.id.tv_status);
        negativeButton = (TextView) view.findViewById(R.id.tv_negative);
        positiveButton = (TextView) view.findViewById(R.id.tv_positive);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        super.setContentView(view);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setListener(OnChoiceListener mListener) {
        this.listener = mListener;
    }

    public void submit(){
        dismiss();
        // The choice is stored before the listener runs; with no listener set, only the stored
        // value changes.
        PrefsHelper.getInstance().putFirstBoolean("SETTING_AUTO_RECOMMAND",isRecommend).commit();
        if(listener!=null)
            listener.onChoice(isRecommend);
    }

    @Override
    public void onClick(View v) {
        switch ((v.getId())) {
            case R.id.tv_negative:
                // Negative means no auto-recommend and positive means yes; clicks on other views
                // are ignored and leave the dialog open.
                isRecommend=false;
                submit();
                break;
            case R.id.tv_positive:
                isRecommend=true;
                submit();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is 80 percent of the screen width, truncated to an int; for example, a 1080 px
        // wide screen gives 864 px.
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.80f);
        getWindow().setAttributes(params);
    }

    public interface OnChoiceListener {
        void onChoice(boolean isRecommend);
    }
}
