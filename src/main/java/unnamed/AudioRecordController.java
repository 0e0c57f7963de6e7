/*
 * Records one voice note at a time. bind throws away any earlier recording, starts MediaRecorder,
 * and drives a timer that updates the label and the bar. stop finishes the clip and either stores
 * its path and length in the AudioManager or deletes the file. The successful flag passes that
 * outcome to isSuccessful. The error listener and the timer's finish also end in stop.
 */
package unnamed;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.audio.AudioManager;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice note with Android's MediaRecorder into the app's audio folder (AMR files). bind
 * starts recording into the given AudioManager, shows the seconds and the progress up to MAX_MS, and
 * stops by itself at MAX_MS (onRecordComplete). isSuccessful ends a running recording and says whether
 * it gave a clip; cancel throws the recording away.
 */
public class AudioRecordController {
    private static final String TAG = "AudioRecordController";

    /** Longest voice note, in milliseconds. */
    public static final int MAX_MS = 60000;
    /**
     * The timer's step: 60000 / 100 gives a bar of 600 steps.
     */
    private static final int STEP_MS = 100;

    public interface RecordCallback {
        /** Recording reached its longest length and was stopped. */
        void onRecordComplete();

        /** Recording was broken off by the recorder; what was recorded so far is kept. */
        void onRecordCancel();
    }

    private MediaRecorder recorder;
    private ProgressTimer timer;
    private AudioManager audio;
    private File file;
    private long startTime;
    /**
     * Becomes true only once recording has started, and false again when stop cannot finish a
     * valid clip or when the clip is cancelled.
     */
    private boolean successful = false;
    private RecordCallback callback;

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /** Starts recording into audio; time and progressBar follow it. */
    public void bind(AudioManager audio, final TextView time, final SeekBar progressBar) {
        // A recording still running from an earlier bind is stopped and its file deleted before
        // the new one starts.
        cancel();
        this.audio = audio;
        successful = false;
        time.setText("0\"");
        progressBar.setMax(MAX_MS / STEP_MS);
        progressBar.setProgress(0);
        // The file name carries the current time in milliseconds, so each clip gets its own file.
        File dir = new File(LorvifenApplication.getInstance().getFilesDir(), "audio");
        dir.mkdirs();
        file = new File(dir, "rec_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    LogUtil.error(TAG, "recording, error " + what + "/" + extra);
                    // The clip recorded so far is kept: stop stores it in the AudioManager if the
                    // recorder can finish it.
                    stop();
                    if (callback != null) {
                        callback.onRecordCancel();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, "cannot record to " + file + ": " + e);
            // Setup or start failed: the recorder is freed and successful stays false, so
            // isSuccessful reports no clip. No timer is started.
            release();
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        successful = true;
        timer = new ProgressTimer(MAX_MS / STEP_MS, STEP_MS, new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
                // The label changes once a second: every 10 steps of 100 ms. For example, step 30
                // shows 3".
                if (progress % (1000 / STEP_MS) == 0) {
                    time.setText(progress * STEP_MS / 1000 + "\"");
                }
            }

            @Override
            public void onFinish() {
                // The timer ran to 600 steps: the clip is finished at its full length.
                stop();
                if (callback != null) {
                    callback.onRecordComplete();
                }
            }
        });
        timer.start();
    }

    /** Ends a running recording; true when it gave a clip (its path and length are in the AudioManager). */
    public boolean isSuccessful() {
        // Calling this during recording ends the recording first, so the answer covers the clip as
        // it stands now.
        if (recorder != null) {
            stop();
        }
        return successful;
    }

    /** Stops recording and throws the clip away. */
    public void cancel() {
        // The recorder exists only after bind has set audio and file, so both can be used here.
        if (recorder != null) {
            if (timer != null) {
                timer.cancel();
            }
            try {
                recorder.stop();
            } catch (RuntimeException ignored) {
                // nothing was recorded yet
            }
            release();
            file.delete();
            audio.setPath(null);
            audio.setDuration(0);
        }
        successful = false;
    }

    private void stop() {
        if (recorder == null) {
            return;
        }
        if (timer != null) {
            timer.cancel();
        }
        // The length is clamped to MAX_MS, so a late stop never stores more than 60000 ms.
        int duration = (int) Math.min(MAX_MS, SystemClock.elapsedRealtime() - startTime);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop right after start: no valid clip
            LogUtil.error(TAG, "recording too short: " + e);
            successful = false;
        }
        release();
        // Only a finished clip is handed to the AudioManager; otherwise its file is removed.
        if (successful) {
            audio.setPath(file.getAbsolutePath());
            audio.setDuration(duration);
        } else {
            file.delete();
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
