/*
 * Draws a text button that, in the downloading state, paints a translucent bar behind its text
 * whose width follows the progress. Callers drive it with setState and setProgress. Each change
 * calls invalidate, so onDraw reads the two fields on the next frame.
 */
package com.lorvifen.homework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import unnamed.SkinDownloader;

/** The skin store's action button: its text names the action, and while downloading it fills with the progress. */
public class AnimDownloadProgressButton extends TextView {
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts idle, so no bar shows until a caller switches to the downloading state.
     */
    private int state = SkinDownloader.DownloadState.STATE_IDLE;
    private int progress;

    public AnimDownloadProgressButton(Context context) {
        this(context, null);
    }

    public AnimDownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0x552FA8E1);
        setClickable(true);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (state != SkinDownloader.DownloadState.STATE_DOWNLOADING) {
            // Leaving the downloading state clears progress, so the next download starts from an
            // empty bar.
            progress = 0;
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Percent downloaded, 0 to 100. */
    public void setProgress(int progress) {
        // Clamped so the bar never overshoots or goes negative, e.g. 130 becomes 100 and -5
        // becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == SkinDownloader.DownloadState.STATE_DOWNLOADING && progress > 0) {
            // The bar width is that percent of the view width, e.g. 40 on a 300 px button fills
            // 120 px. It is drawn before super so the text stays on top.
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
        }
        super.onDraw(canvas);
    }
}
