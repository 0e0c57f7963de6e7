/*
 * Shows the grade list as a single-choice AlertDialog inside a DialogFragment. A tap reports that
 * grade and closes the dialog at once, with no confirm button.
 */
package com.lorvifen.homework.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorvifen.chaochao.R;

import java.util.Arrays;

/**
 * Lets the user pick a grade from R.array.homework_grade_array; the current one is checked. The
 * picked grade goes to the listener and the dialog closes.
 */
public class SetGradeDialog extends DialogFragment {

    public interface OnGradeSelectedListener {
        void onGradeSelected(String grade);
    }

    private OnGradeSelectedListener listener;
    private String grade;

    /**
     * The no-argument form leaves both fields null, so no listener is called and no item is
     * checked.
     */
    public SetGradeDialog() {
    }

    public SetGradeDialog(OnGradeSelectedListener listener, String grade) {
        this.listener = listener;
        this.grade = grade;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] grades = getResources().getStringArray(R.array.homework_grade_array);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.homework_select_grade)
                .setSingleChoiceItems(grades, Arrays.asList(grades).indexOf(grade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the tapped row's index into this same grades array, so
                            // grades[which] is exactly the text that was shown.
                            listener.onGradeSelected(grades[which]);
                        }
                        dismiss();
                    }
                })
                .create();
    }
}
