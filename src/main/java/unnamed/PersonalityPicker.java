/*
 * Opens the profile screen's editors, each seeded from UserInfo's current value: a date picker for
 * the birthday, single-choice lists for grade, gender and identity, and one-line text dialogs for
 * nickname, QQ, real name and invite code. Every pick goes to the matching
 * PersonalityPickerListener method, and nothing is stored here. All dialogs go through show(),
 * which closes the previous one and keeps the new one in the dialog field, so only one is tracked
 * at a time. Lists and the date picker close themselves on a pick, while text dialogs stay open
 * until dismissDialog() is called.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.UserInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The pickers and input dialogs of the profile screen. A pick is handed to the listener, which
 * sends it to the server; text dialogs stay open until the listener's reply calls dismissDialog().
 */
public class PersonalityPicker {

    /**
     * One callback per editable profile field, each receiving the picked value as is. Text values
     * arrive trimmed but may be empty.
     */
    public interface PersonalityPickerListener {
        void onBirthdayChanged(Date time);

        void onUserNameChanged(String name);

        void onRealNameChanged(String realName);

        void onGenderChanged(String gender);

        void onIdentityChanged(String identity);

        void onGradeChanged(String grade);

        void onQQChanged(String qq);

        void onInviteCodeChanged(String code);
    }

    /**
     * These strings are shown as the items and handed back unchanged, and the stored value must
     * equal one of them for that item to start checked.
     */
    private static final String[] GENDERS = {"男", "女"};
    private static final String[] IDENTITIES = {"学生", "老师", "家长"};

    private final Context context;
    private final PersonalityPickerListener listener;
    /**
     * The one dialog currently tracked, replaced by show() and cleared by dismissDialog().
     */
    private Dialog dialog;

    public PersonalityPicker(Context context, PersonalityPickerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        String birthday = UserInfo.getInstance().getBirthdayString();
        // Only an eight-digit yyyyMMdd string is used. For example, "20050317" sets year 2005,
        // month index 2 (March, since Calendar months start at 0) and day 17. Anything else,
        // including null, falls back to today's date twelve years earlier.
        if (birthday != null && birthday.matches("\\d{8}")) {
            calendar.set(Integer.parseInt(birthday.substring(0, 4)), Integer.parseInt(birthday.substring(4, 6)) - 1,
                    Integer.parseInt(birthday.substring(6)));
        } else {
            calendar.add(Calendar.YEAR, -12);
        }
        DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // clear() zeroes the time fields, so the Date sent is the start of the picked day
                // rather than carrying the current time of day.
                picked.clear();
                picked.set(year, month, dayOfMonth);
                listener.onBirthdayChanged(picked.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current moment, so a future birthday cannot be chosen.
        picker.getDatePicker().setMaxDate(System.currentTimeMillis());
        show(picker);
    }

    public void showGradePicker() {
        // Grades come from a string array resource, and the stored grade is pre-checked only if it
        // equals one of its entries.
        String[] grades = context.getResources().getStringArray(R.array.homework_grade_array);
        showChoices("选择年级", grades, UserInfo.getInstance().getGrade(), new Choice() {
            @Override
            public void onChosen(String value) {
                listener.onGradeChanged(value);
            }
        });
    }

    public void showGenderPicker() {
        showChoices("选择性别", GENDERS, UserInfo.getInstance().getSextual(), new Choice() {
            @Override
            public void onChosen(String value) {
                listener.onGenderChanged(value);
            }
        });
    }

    public void showIdentityPicker() {
        showChoices("选择身份", IDENTITIES, UserInfo.getInstance().getIdentity(), new Choice() {
            @Override
            public void onChosen(String value) {
                listener.onIdentityChanged(value);
            }
        });
    }

    public void showUserNameDialog() {
        showInput("修改昵称", UserInfo.getInstance().getUserName(), InputType.TYPE_CLASS_TEXT, new Choice() {
            @Override
            public void onChosen(String value) {
                listener.onUserNameChanged(value);
            }
        });
    }

    public void showQQDialog() {
        showInput("修改QQ", UserInfo.getInstance().getQQ(), InputType.TYPE_CLASS_NUMBER, new Choice() {
            @Override
            public void onChosen(String value) {
                listener.onQQChanged(value);
            }
        });
    }

    public void showRealNameDialog() {
        String realName = UserInfo.getInstance().getRealNameString();
        // The stored placeholder "未填写" means no real name, so the field starts empty instead of
        // showing that text.
        showInput("修改真实姓名", "未填写".equals(realName) ? "" : realName, InputType.TYPE_CLASS_TEXT, new Choice() {
            @Override
            public void onChosen(String value) {
                listener.onRealNameChanged(value);
            }
        });
    }

    public void showInviteCodeDialog() {
        // The invite code always starts empty because there is no current value to edit.
        showInput("填写邀请码", "", InputType.TYPE_CLASS_TEXT, new Choice() {
            @Override
            public void onChosen(String value) {
                listener.onInviteCodeChanged(value);
            }
        });
    }

    /** Closes the open picker or input dialog, if any. */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the user already closed the dialog, so a later call does not act on a
        // stale dialog.
        dialog = null;
    }

    /**
     * Lets showChoices and showInput stay independent of which listener method a picker reports
     * to.
     */
    private interface Choice {
        void onChosen(String value);
    }

    private void showChoices(String title, final String[] items, String current, final Choice choice) {
        show(new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, Arrays.asList(items).indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // A tap closes the list and reports the item at once, with no confirm
                        // step. 取消 closes without reporting.
                        d.dismiss();
                        choice.onChosen(items[which]);
                    }
                })
                .setNegativeButton("取消", null)
                .create());
    }

    /** A text dialog whose "确定" sends the trimmed text and leaves the dialog open for the reply. */
    private void showInput(String title, String text, int inputType, final Choice choice) {
        final EditText input = new EditText(context);
        input.setInputType(inputType);
        input.setSingleLine(true);
        input.setText(text == null ? "" : text);
        // Puts the cursor after the prefilled text.
        input.setSelection(input.getText().length());
        final AlertDialog inputDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", null)
                .create();
        // The dialog must be shown before getButton, which returns the button only after the
        // dialog has been created.
        show(inputDialog);
        // Replacing the button's own click listener bypasses AlertDialog's automatic dismiss, so
        // the dialog and its text stay until the owner calls dismissDialog().
        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent trimmed even when it is empty. Any check of the value is left
                // to the listener.
                choice.onChosen(input.getText().toString().trim());
            }
        });
    }

    private void show(Dialog d) {
        // Closing the previous dialog first keeps at most one picker on screen and in the field.
        dismissDialog();
        dialog = d;
        d.show();
    }
}
