/*
 * Plays a video from the URL extra in a VideoView with standard media controls, under the TITLE
 * extra. The screen closes at once when the URL is missing. Playback is paused in onPause and
 * released in onDestroy.
 */
package com.lorvifen.homework.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorvifen.chaochao.R;

import unnamed.ToastUtil;

/** Plays a math video a web page chose (JsBridge.gotoMathVideoActivity): URL, under the title TITLE. */
public class MathVideoPlayerActivity extends BackActionBarActivity {
    private VideoView videoView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_math_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("TITLE");
        // A missing title is shown as an empty title.
        setTitle(title == null ? "" : title);
        videoView = (VideoView) findViewById(R.id.vvMathVideo);
        String url = getIntent().getStringExtra("URL");
        // A null or empty URL shows a toast and ends the screen before any player is set up.
        if (TextUtils.isEmpty(url)) {
            ToastUtil.show("视频地址有误");
            finish();
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtil.show("视频播放失败");
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and only the toast appears.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            // Playback is stopped before super.onDestroy so the player is released while the view
            // still exists.
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
