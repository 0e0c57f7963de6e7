/*
 * Single-item list adapter that works as a three-state screen for adding a voice recording to an
 * image. viewType holds the state, PREPARE, RECORDING or PLAY; each change sets it and calls
 * notifyDataSetChanged, so getView inflates a fresh view for the new state. The recorder view
 * creates the AudioManager that the recording fills and the player view then plays. Finishing
 * returns RESULT_OK with the compressed path and, when a usable recording exists, the
 * AudioManager; the back button returns RESULT_CANCELED. handleBackPressed and pauseAudio map back
 * presses and pausing onto the current state.
 */
package com.lorvifen.homework.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.audio.AudioManager;
import com.lorvifen.homework.audio.AudioPlayer;

import unnamed.AudioPlaybackController;
import unnamed.AudioRecordController;
import unnamed.Logger;
import unnamed.SimpleDialog;
import unnamed.ToastUtil;
import unnamed.TouchScaleEffect;

public class AudioEditAdapter extends BaseAdapter {

    private static final String TAG = "AudioEditAdapter";
    private Activity activity;
    /**
     * The screen starts in PREPARE, showing the back, record and complete buttons.
     */
    private ViewType viewType = ViewType.PREPARE;
    /**
     * Null until the recorder view is first built. PLAY is reached only after RECORDING, so the
     * player view and the delete dialog find it set.
     */
    private AudioManager audioManager;
    private String compressedPath;
    private LayoutInflater inflater;
    //对方是否支持发送语音
    private boolean supportsAudio = true;
    private AlertDialog deleteDialog;
    /**
     * One instance for the adapter's lifetime; each new recorder view binds it again to that
     * view's widgets and the new AudioManager.
     */
    private AudioRecordController recorder = new AudioRecordController();
    private AudioPlaybackController playerHelper = new AudioPlaybackController();

    public AudioEditAdapter(Activity activity, String mCompressedPath, boolean supportsAudio) {
        this.activity = activity;
        this.compressedPath = mCompressedPath;
        this.supportsAudio = supportsAudio;
        this.inflater = LayoutInflater.from(activity);
        initDeleteDialog();

    }

    //语音处理完毕后，关闭界面
    private void finishWithAudio() {
        Intent intent = new Intent();
        intent.putExtra("COMPRESSED_PATH", compressedPath);

        // Audio is attached only with a path and a nonzero duration; after a delete the path is
        // null and the duration 0, so only COMPRESSED_PATH is returned.
        if (audioManager != null && !TextUtils.isEmpty(audioManager.getPath()) && audioManager.getDuration() != 0) {
            intent.putExtra("AUDIO", audioManager);
            Logger.d(TAG, "Check parcelable object " + String.valueOf(intent.getParcelableExtra("AUDIO")));
            Logger.d(TAG, "Submit comment : pic " + compressedPath + " audio " + audioManager.getPath() + " duration " + audioManager.getDuration());
        }

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    private void initDeleteDialog() {
        SimpleDialog builder = new SimpleDialog(activity);
        builder.setMessage("该操作将删除录音");
        builder.setPositiveButton("确定", new SimpleDialog.ButtonCallback() {
            @Override
            public void onClick(Dialog dialog) {
                // Clearing path and duration makes finishWithAudio leave the audio out, and the
                // screen goes back to PREPARE.
                audioManager.setDuration(0);
                audioManager.setPath(null);
                viewType = ViewType.PREPARE;
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new SimpleDialog.ButtonCallback() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        deleteDialog = builder.createDialog();
        // Touching outside does not close the dialog, so the user must press one of its two
        // buttons.
        deleteDialog.setCanceledOnTouchOutside(false);
    }

    private void showDeleteDialog() {
        // The isShowing check stops repeated delete or back presses from showing the dialog again.
        if (deleteDialog != null && !deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * Builds a fresh view on each call; the holder only groups the views while they are wired and
     * is not kept as a tag.
     */
    public View createBeginView() {
        View beginView;
        final PrepareViews holder = new PrepareViews();

        beginView = inflater.inflate(R.layout.audio_camera_begin, null);

        holder.backButton = (Button) beginView.findViewById(R.id.imbBack);
        holder.recordButton = (ImageButton) beginView.findViewById(R.id.imbAudio);
        holder.completeButton = (Button) beginView.findViewById(R.id.imbComplete);

        holder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });

        holder.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!supportsAudio) {
                    ToastUtil.showToast("对方版本暂不支持语音，请点击完成");
                    return;
                }
                viewType = ViewType.RECORDING;
                notifyDataSetChanged();
            }
        });

        holder.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAudio();
            }
        });

        TouchScaleEffect.addPressEffect(holder.backButton);
        TouchScaleEffect.addPressEffect(holder.recordButton);
        TouchScaleEffect.addPressEffect(holder.completeButton);

        return beginView;
    }

    public View createRecorderView() {
        View recorderView;
        final RecorderViews holder = new RecorderViews();
        recorderView = inflater.inflate(R.layout.audio_camera_recorder, null);
        holder.indicator = (ImageView) recorderView.findViewById(R.id.recordIndicator);
        holder.recordTime = (TextView) recorderView.findViewById(R.id.recordTime);
        holder.recordProgressBar = (SeekBar) recorderView.findViewById(R.id.recordProgressBar);
        holder.recordCompleteButton = (ImageButton) recorderView.findViewById(R.id.recordComplete);

        // A new AudioManager each time the recorder view is built, so recording again after a
        // delete starts empty.
        audioManager = new AudioManager();

        recorder.bind(audioManager, holder.recordTime, holder.recordProgressBar);
        // Both callbacks move the screen to PLAY.
        recorder.setCallback(new AudioRecordController.RecordCallback() {
            @Override
            public void onRecordComplete() {
                viewType = ViewType.PLAY;
                notifyDataSetChanged();
            }

            @Override
            public void onRecordCancel() {
                viewType = viewType = ViewType.PLAY;
                notifyDataSetChanged();
            }
        });

        holder.recordCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes: a failed recording shows an error and goes back to PREPARE, a
                // successful one with recorded length 0 is rejected as too short and also goes
                // back, and any other case moves to PLAY.
                if (recorder.isSuccessful()) {
                    if (audioManager.getRecordedLength() > 0) {
                        viewType = ViewType.PLAY;
                    } else {
                        ToastUtil.showError("录音时间太短，请重新尝试。");
                        viewType = ViewType.PREPARE;
                    }
                } else {
                    ToastUtil.showError("录音失败.");
                    viewType = ViewType.PREPARE;
                }

                notifyDataSetChanged();
            }
        });

        TouchScaleEffect.addPressEffect(holder.recordCompleteButton);

        return recorderView;
    }

    public View createPlayerView() {
        View playerView;
        final PlayerViews holder = new PlayerViews();

        playerView = inflater.inflate(R.layout.audio_camera_player, null);
        holder.currentDuration = (TextView) playerView.findViewById(R.id.currentDuration);
        holder.progressBar = (SeekBar) playerView.findViewById(R.id.audioProgressBar);
        holder.durationText = (TextView) playerView.findViewById(R.id.duration);
        holder.deleteButton = (Button) playerView.findViewById(R.id.playerDelete);
        holder.playButton = (ImageButton) playerView.findViewById(R.id.audioPlay);
        holder.completeButton = (Button) playerView.findViewById(R.id.audioComplete);

        // Binds playback to the same AudioManager the recorder filled.
        playerHelper.bind(audioManager, holder.currentDuration, holder.progressBar, holder.durationText);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerHelper.togglePlayback();
            }
        });

        holder.completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithAudio();
            }
        });

        TouchScaleEffect.addPressEffect(holder.deleteButton);
        TouchScaleEffect.addPressEffect(holder.playButton);
        TouchScaleEffect.addPressEffect(holder.completeButton);

        return playerView;
    }

    /**
     * 如果正在录制语音，在继续
     * 如果是播放页面，在暂停
     */
    public void pauseAudio() {
        // Recording keeps running; only playback in the Started state is toggled, once, which
        // pauses it.
        if (viewType == ViewType.RECORDING) {
            Logger.d(TAG, "Continue record。");
        } else {
            if (viewType == ViewType.PLAY && AudioPlayer.getInstance().getPlayState() == AudioPlayer.PlayState.Started) {
                playerHelper.togglePlayback();
                Logger.d(TAG, "As click pause.");
            }
        }
    }

    /**
     * @return 返回拦截返回键结果
     */
    public boolean handleBackPressed() {
        // Returns true when the press was used here: RECORDING cancels and goes back to PREPARE,
        // PLAY asks through the delete dialog, and PREPARE returns false so the caller handles it.
        boolean intercepted = false;
        if (viewType == ViewType.RECORDING) {
            recorder.cancel();
            intercepted = true;
            viewType = ViewType.PREPARE;
            notifyDataSetChanged();
        } else {
            if (viewType == ViewType.PLAY) {
                showDeleteDialog();
                intercepted = true;
            }
        }

        return intercepted;
    }

    @Override
    public int getCount() {
        // Always one item, whose view depends on viewType.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // PREPARE falls to the default branch.
        switch (viewType) {
            case RECORDING:
                view = createRecorderView();
                break;
            case PLAY:
                view = createPlayerView();
                break;
            default:
                view = createBeginView();
                break;
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public enum ViewType {
        PREPARE, RECORDING, PLAY
    }

    static class PrepareViews {
        Button backButton;
        ImageButton recordButton;
        Button completeButton;
    }

    static class RecorderViews {
        ImageView indicator;
        TextView recordTime;
        SeekBar recordProgressBar;
        ImageButton recordCompleteButton;
    }

    static class PlayerViews {
        TextView currentDuration, durationText;
        SeekBar progressBar;
        Button deleteButton;
        ImageButton playButton;
        Button completeButton;
    }
}
