/*
 * Shows a picture full screen with no action bar and lists its audio under it. The image path
 * comes from the "COMPRESSED_PATH" extra. It is decoded into the image view and also given to
 * AudioEditAdapter, along with a flag saying whether audio is supported. When the activity is
 * destroyed, the adapter's handleBackPressed is called.
 */
package com.lorvifen.homework.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.adapter.AudioEditAdapter;

import unnamed.ImageLoader2;
import unnamed.LogUtil;

/**
 * 显示图片并编辑音频的界面
 */
public class AudioEditActivity extends BackActionBarActivity {

    private static final String TAG = "AudioEditActivity";

    private String compressedPath;

    private ImageView pictureView;

    private Bitmap bitmap;

    private ListView audioListView;

    private AudioEditAdapter adapter;

    private boolean audioSupported;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_audio_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideActionBar();

        // Defaults to true when the launching Intent does not carry the flag.
        audioSupported = getIntent().getBooleanExtra("IS_AUDIO_SUPPORTED", true);

        // initContentView must run first: the adapter built in setupAudioList uses compressedPath.
        initContentView();
        // Must follow initContentView, because the adapter is built with compressedPath, which
        // initContentView sets.
        setupAudioList();

    }

    private void initContentView() {
        // getExtras returns null for an Intent without extras, so a launch without any extras
        // fails here.
        compressedPath = getIntent().getExtras().getString("COMPRESSED_PATH");
        pictureView = (ImageView) findViewById(R.id.ivPicture);
        LogUtil.d("BitmapTracer","AudioEditActivity "+compressedPath);
        bitmap = ImageLoader2.decodeBitmap("file://" + compressedPath);
        pictureView.setImageBitmap(bitmap);
    }

    private void setupAudioList() {
        audioListView = (ListView) findViewById(R.id.audioEditContainer);
        adapter = new AudioEditAdapter(this, compressedPath,audioSupported);
        audioListView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // The adapter is null if onCreate stopped before setupAudioList ran, so the call is
        // skipped then.
        if(adapter!=null){
            adapter.handleBackPressed();
        }
        super.onDestroy();
    }

}
