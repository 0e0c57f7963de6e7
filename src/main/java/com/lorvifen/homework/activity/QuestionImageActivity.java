/*
 * Shows one question image full screen with pinch zoom and lets the user copy it into the gallery.
 * The image is either a local file passed by path or a remote photo loaded through Universal Image
 * Loader, with the cached thumbnail shown first; an optional audio panel plays attached audio.
 * onCreate runs initContentView, then loadImagesFromIntent, then wires the tap-to-close listeners,
 * the audio panel and the save button. Loaded bitmaps are kept in fields so the save button can
 * fall back to them and onDestroy can recycle those the memory cache does not hold.
 */
package com.lorvifen.homework.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.audio.AudioManager;
import com.lorvifen.homework.audio.AudioPlayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.ImageLoader2;
import unnamed.LoadingDialog;
import unnamed.LogUtil;
import unnamed.StorageUtils;
import unnamed.SkinStorage;
import unnamed.ToastUtil;
import unnamed.AudioPlaybackController;

/**
 * 查看原图
 */
public class QuestionImageActivity extends BackActionBarActivity {
    private static final String TAG = "QuestionImageActivity";

    /**
     * FROM_WHERE value for which the save button is hidden when a local image is shown.
     */
    public static final int READ_ONLY_SOURCE=17;

    private PhotoView photoView;
    private PhotoViewAttacher photoViewAttacher;

    private String imageUrl;
    private String thumbnailUrl;
    private String photoUrl;
    private Bitmap thumbnailBitmap;
    private Bitmap photoBitmap;
    private LoadingDialog loadingDialog;

    private String localPath=null;
    private int loadState = 0;

    /**
     * Filled in loadImagesFromIntent from getStatusBarHeight; 0 when the platform dimension is not
     * found.
     */
    private int statusBarHeight;

    private ImageButton saveButton;//保存按钮

    private int fromWhere;

    private RelativeLayout audioPanel;
    private ImageButton playButton;
    private TextView currentDurationView;
    private SeekBar audioProgressBar;
    private TextView durationView;

    private AudioManager audioManager;
    private AudioPlaybackController audioController;
    private AudioPlayer audioPlayer;

    /**
     * Finds the views, wraps the photo view in a zoom attacher and marks the status-bar
     * placeholder; must run before loadImagesFromIntent, which uses photoView, photoViewAttacher
     * and saveButton.
     */
    private void initContentView() {
        photoView = (PhotoView) findViewById(R.id.ibQuestionOriginImage);
        photoViewAttacher = new PhotoViewAttacher(photoView);
        audioPanel = (RelativeLayout) findViewById(R.id.audioPannel);
        saveButton = (ImageButton) findViewById(R.id.btnSave);
        playButton = (ImageButton) findViewById(R.id.btPlay);
        currentDurationView = (TextView) findViewById(R.id.currentDuration);
        audioProgressBar = (SeekBar) findViewById(R.id.audioProgressBar);
        durationView = (TextView) findViewById(R.id.duration);
        setStatusBarHoldView(findViewById(R.id.statusbar_question_image));
    }

	/**
	 * The lint suppression is covered by the runtime check: Display.getSize is only called on API
	 * 13 and later, and older devices use the deprecated getWidth/getHeight; the result is written
	 * into the caller's Point.
	 */
	@SuppressLint("NewApi")
	private void readDisplaySize(Point displaySize) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)	{
			Display display = getWindowManager().getDefaultDisplay();
			display.getSize(displaySize);
		} else {
			displaySize.x = getWindowManager().getDefaultDisplay().getWidth();
			displaySize.y = getWindowManager().getDefaultDisplay().getHeight();
		}
	}

    /**
     * 将相册文件添加到系统相册中
     */
    private void scanMediaFile(File file) {
        // Asks the media scanner to index the new file so it shows up in the system gallery
        // without a rescan.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        sendBroadcast(scanIntent);
    }

    /**
     * In saveImage, results from the worker threads are posted to the thread that called
     * saveImage; when there is no source at all, onFailure runs synchronously.
     */
    public interface SaveCallback {
        void onSuccess();
        void onFailure();
    }
    /**
     * Save image into the gallery folder
     */
    private void saveImage(String imagePath, Bitmap pb,final SaveCallback callback) {
        // The random UUID after the timestamp keeps two saves in the same second from producing
        // the same name, e.g. timestamp + "_" + uuid + ".jpg".
        String timeStamp = new SimpleDateFormat("yyyMMddHHmmss")
                .format(new Date(System.currentTimeMillis()));
        String uuid = UUID.randomUUID().toString();
        String fileName = timeStamp + "_" + uuid + ".jpg";
        // The cached file for imagePath is preferred; the bitmap pb is only used when no cache
        // file exists.
        final File srcFile = ImageLoader2.getCacheFile(imagePath);
        String galleryDirPath = StorageUtils.getGalleryDirPath();
        // An empty gallery path means storage is unavailable; only a toast is shown and the
        // callback is never called in this case.
        if(TextUtils.isEmpty(galleryDirPath)) {
        	ToastUtil.show("存储不可用,保存失败!");
        } else {
	        final File destFile = new File(galleryDirPath, fileName);
	        // The Handler binds to the calling thread's Looper, the UI thread when saving from the
	        // button, so callbacks can touch views such as disabling the save button.
	        final Handler handler = new Handler();
	        if (srcFile != null && srcFile.exists()) {
	            // The file copy runs on a new thread so disk I/O stays off the UI thread.
	            new Thread() {
	                @Override
	                public void run() {
	                    // copyFile reports failure by returning false, which is mapped to
	                    // onFailure.
	                    if (SkinStorage.copyFile(srcFile, destFile)) {
	                        //刷新相册
	                        scanMediaFile(destFile);
	                        if(callback != null) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    callback.onSuccess();
	                                }
	                            });
	                        }
	                    } else {
	                        LogUtil.error(TAG, "Save image from cache fail!");
	                        if(callback != null) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    callback.onFailure();
	                                }
	                            });
	                        }
	                    }
	                }
	            }.start();
	        } else if (pb != null && !pb.isRecycled()) {
	            new Thread() {
	                @Override
	                public void run() {
	                    // Any exception from saveBitmap is reported as onFailure; the scan only
	                    // runs after a successful write.
	                    try {
	                        ImageLoader2.saveBitmap(pb, destFile.getAbsolutePath());
	                        //刷新相册
	                        scanMediaFile(destFile);
	                        if(callback != null) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    callback.onSuccess();
	                                }
	                            });
	                        }
	                    } catch (Exception e) {
	                        LogUtil.error(TAG, "Save image from bitmap fail!");
	                        if(callback != null) {
	                            handler.post(new Runnable() {
	                                @Override
	                                public void run() {
	                                    callback.onFailure();
	                                }
	                            });
	                        }
	                    }
	                }
	            }.start();
	        } else {
	            // Neither a cache file nor a usable bitmap exists, so failure is reported
	            // immediately on the calling thread.
	            LogUtil.error(TAG, "Save image fail because no cache file and bitmap is null or has recycled!");
	            if(callback != null) {
	                callback.onFailure();
	            }
	        }
        }
    }

    /**
     * Does nothing before initContentView has set the views; update() makes the attacher recompute
     * its zoom matrix for the new drawable.
     */
    private void showBitmap(Bitmap bitmap) {
        if (photoView != null && photoViewAttacher != null) {
            photoView.setImageBitmap(bitmap);
            photoViewAttacher.update();
        }
    }

    /**
     * Loads the full photo through Universal Image Loader, showing the cached thumbnail and a
     * loading dialog meanwhile; every outcome ends with dismissLoadingDialog, which hides that
     * dialog.
     */
    private void loadPhoto(final String thumbnailUrl, final String photoUrl) {
        ImageLoader.getInstance().loadImage(photoUrl,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onLoadingStarted(String arg0, View view) {
                        // show the thumbnail while the full photo is loading
                        thumbnailBitmap = ImageLoader2.loadBitmap(ImageLoader2.findCachedImage(thumbnailUrl, (ImageSize) null));
                        // The thumbnail may be missing from the cache, in which case only the
                        // loading dialog shows.
                        if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
                            showBitmap(thumbnailBitmap);
                        }
                        showLoadingDialog();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // Kept in a field so the save button can use it and onDestroy can recycle
                        // it.
                        photoBitmap = loadedImage;
                        QuestionImageActivity.this.photoUrl = photoUrl;
                        if (photoBitmap != null && !photoBitmap.isRecycled()) {
                            showBitmap(photoBitmap);
                            try {
                                // A caching failure is only printed; the photo stays displayed.
                                ImageLoader2.cacheBitmap(photoUrl,
                                        photoBitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * Shows the loading dialog, reusing one instance until dismissLoadingDialog clears it.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog
                    .create(this);
            loadingDialog.setMessage("loading...");
        }
        loadingDialog.show();
    }

    /**
     * Used for the local file URI; the attacher is updated after the loader sets the image.
     */
    private void showImage(String url) {
        ImageLoader2.displayImage(photoView, url, true);
        photoViewAttacher.update();
    }

    /**
     * Dismisses and drops the loading dialog; safe to call repeatedly, so it also runs in onPause.
     */
    private void dismissLoadingDialog() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void loadImagesFromIntent() {
        Intent intent=getIntent();
        imageUrl = intent.getStringExtra("imageUrl");
        thumbnailUrl = intent.getStringExtra("QUESTION_THUMBNAIL_URL");
        photoUrl = intent.getStringExtra("QUESTION_PHOTO_URL");
        // A null AUDIO extra leaves the audio panel untouched in setupAudioPanel.
        audioManager = intent.getParcelableExtra("AUDIO");
        fromWhere=intent.getIntExtra("FROM_WHERE",0);

        // When both imageUrl and QUESTION_PHOTO_URL are present, both branches run and each draws
        // into photoView.
        if (imageUrl != null) {
            imageUrl = "file://" + imageUrl;
            showImage(imageUrl);
            if(fromWhere==READ_ONLY_SOURCE){
                saveButton.setVisibility(View.GONE);
            }
        }

        // thumbnailUrl may be null; the full photo still loads.
        if(photoUrl != null) {
            loadPhoto(thumbnailUrl, photoUrl);
        }

        statusBarHeight = getStatusBarHeight();
    }

    /**
     * Only runs with audio: the panel is made visible, the controller is bound to the time labels
     * and seek bar, and the play button toggles playback.
     */
    private void setupAudioPanel() {
        if(audioManager != null) {
            audioPanel.setVisibility(View.VISIBLE);
            audioController = new AudioPlaybackController();
            audioController.bind(audioManager, currentDurationView, audioProgressBar, durationView);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioController.togglePlayback();
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question_image;
    }

    @Override
    public int getStatusBarHeight() {
        // getIdentifier returns 0 when the platform has no status_bar_height dimension, so the
        // height stays 0.
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        initContentView();
        loadImagesFromIntent();

        // A plain click and the attacher's view tap both close the viewer.
        if(photoView!=null){
        	photoView.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				QuestionImageActivity.this.finish();
    			}
    		});
        }
        
        if (photoViewAttacher != null) {
            photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    LogUtil.debug("is tap","try tap");
                    QuestionImageActivity.this.finish();
                }
            });

            // Returning false leaves the long press unconsumed.
            photoViewAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

        setupAudioPanel();
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the local image when one was given, otherwise the photo URL, with
                    // photoBitmap as the fallback source; on success the button is disabled so the
                    // same image is not copied twice.
                    saveImage(!TextUtils.isEmpty(imageUrl) ? imageUrl : photoUrl, photoBitmap,
                    		new SaveCallback() {
                        @Override
                        public void onSuccess() {
                            ToastUtil.show("图片保存成功!");
                            saveButton.setEnabled(false);
                        }

                        @Override
                        public void onFailure() {
                            ToastUtil.show("图片保存失败!");
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes initContentView ran, since photoViewAttacher is not null-checked here.
        photoViewAttacher.cleanup();
		if(loadingDialog != null) {
		    loadingDialog.dismiss();
		    loadingDialog=null;
		}
		// A bitmap still in the memory cache is left alone, because recycling it would leave the
		// cache holding an unusable bitmap; either way the field is cleared.
		if (photoBitmap != null) {
		    if (!ImageLoader2
		            .isInMemoryCache(photoUrl)) {
		        photoBitmap.recycle();
		    }
		    photoBitmap = null;
		}

		if (thumbnailBitmap != null) {
		    if (!ImageLoader2
		            .isInMemoryCache(thumbnailUrl)) {
		        thumbnailBitmap.recycle();
		    }
		    thumbnailBitmap = null;
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super
                .onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the dialog when the activity leaves the foreground; dismissLoadingDialog is a
        // no-op when no dialog exists.
        dismissLoadingDialog();
    }

}
