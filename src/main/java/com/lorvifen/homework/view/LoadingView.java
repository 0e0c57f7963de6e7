/*
 * Builds a vertical, centred stack of an indeterminate spinner and a loading text, and only
 * toggles the spinner's visibility; the text is always shown.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvifen.chaochao.R;

/**
 * The "loading" placeholder: a spinner and a line of text, spinning only while started.
 */
public class LoadingView extends LinearLayout {
    private ProgressBar progressBar;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // INVISIBLE rather than GONE keeps the spinner's space, so the text does not jump when
        // loading starts or stops.
        progressBar.setVisibility(View.INVISIBLE);
        addView(progressBar);
        TextView textView = new TextView(context);
        textView.setText(R.string.loading);
        addView(textView);
    }

    public void start() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void stop() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * startLoading and stopLoading are aliases of start and stop.
     */
    public void startLoading() {
        start();
    }

    public void stopLoading() {
        stop();
    }
}
