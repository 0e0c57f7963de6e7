/*
 * Lets the user take the question photo with the system camera or pick an existing picture, stores
 * it as a local file under the app's photos folder, and opens ProcessPictureActivity on that path.
 * Results come back to onActivityResult, which uses the request code to tell the camera, the
 * picker and the crop screen apart. The camera writes through a FileProvider URI to the path held
 * in photoPath, and that field is saved with the instance state so it survives recreation while
 * the camera is in front. A picked picture is first copied into a fresh file, so the crop screen
 * always gets a plain file path.
 */
package com.lorvifen.homework.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.lorvifen.chaochao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.LogUtil;
import unnamed.ToastUtil;

/**
 * Takes the question photo with the system camera (or lets the user pick a picture) and hands it to
 * ProcessPictureActivity as PATH, with FROM_WHERE and IS_AUDIO_SUPPORTED from this screen's intent
 * and ORIENTATION from the photo's EXIF. When the crop screen answers RESULT_OK (a crop handed back
 * with COMPRESSED_PATH, or the search started) that result is passed on to this screen's caller.
 */
public class CameraActivity extends BackActionBarActivity {
    private static final String TAG = "CameraActivity";
    public static final String FILE_PROVIDER = "com.lorvifen.chaochao.fileprovider";
    /**
     * Each request code routes one kind of result in onActivityResult; REQUEST_PROCESS is the
     * reply from the crop screen.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;
    private static final int REQUEST_PROCESS = 3;

    /**
     * Path the camera was told to write to. The camera's reply carries no path, so
     * onActivityResult reads it from here; it is kept under PHOTO_PATH in the saved state.
     */
    private String photoPath;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        findViewById(R.id.btnCameraTake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        findViewById(R.id.btnCameraPick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });
        // A recreated screen restores the pending path instead of opening the camera a second
        // time; only a fresh start opens the camera at once.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("PHOTO_PATH");
        } else {
            takePhoto();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PHOTO_PATH", photoPath);
    }

    /**
     * Every call gives a new name from the current millis, so earlier photos are never
     * overwritten. The result of mkdirs is ignored, because the folder may already exist.
     */
    private File newPhotoFile() {
        File dir = new File(getFilesDir(), "photos");
        dir.mkdirs();
        // the crop screen reads "_sc.jpg" paths as local files
        return new File(dir, "photo_" + System.currentTimeMillis() + "_sc.jpg");
    }

    private void takePhoto() {
        File file = newPhotoFile();
        // The path is stored before the camera starts, because the later result check needs it.
        photoPath = file.getAbsolutePath();
        // getUriForFile needs a FileProvider configured under this authority that covers the
        // photos folder. The grant flags let the camera app write through the URI.
        Uri output = FileProvider.getUriForFile(this, FILE_PROVIDER, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("没有找到相机，请从相册选择");
        }
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("没有找到相册");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop screen's reply is handled before the generic RESULT_OK check. A cancelled crop
        // leaves this screen open so the user can retake, and a successful one hands its data to
        // this screen's caller.
        if (requestCode == REQUEST_PROCESS) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            // A camera can answer OK without writing anything. A missing or empty file has length
            // 0, so that case shows the retry toast instead of opening the crop screen.
            if (photoPath != null && new File(photoPath).length() > 0) {
                openProcess(photoPath);
            } else {
                ToastUtil.show("拍照失败，请重试");
            }
        } else if (requestCode == REQUEST_PICK && data != null && data.getData() != null) {
            // The picked content is copied into a local file so the crop screen gets a file path,
            // just as it does for a camera photo.
            File file = newPhotoFile();
            if (copy(data.getData(), file)) {
                openProcess(file.getAbsolutePath());
            } else {
                ToastUtil.show("读取图片失败");
            }
        }
    }

    /**
     * Returns true only when some bytes reached dest. A null stream, an I/O error or a denied
     * permission returns false. Both streams are closed in finally, and errors while closing are
     * ignored.
     */
    private boolean copy(Uri uri, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return dest.length() > 0;
        } catch (IOException | SecurityException e) {
            LogUtil.error(TAG, "copying " + uri + ", error " + e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** The clockwise turn the photo's EXIF asks for, in degrees. */
    private static int orientationOf(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL and gives 0. Flipped or transposed values
            // also give 0, and so does a file whose EXIF cannot be read.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * FROM_WHERE (default 0) and IS_AUDIO_SUPPORTED (default false) are passed on from this
     * screen's own intent, and ORIENTATION is read from the file's EXIF at launch.
     */
    private void openProcess(String path) {
        Intent intent = new Intent(this, ProcessPictureActivity.class)
                .putExtra("PATH", path)
                .putExtra("FROM_WHERE", getIntent().getIntExtra("FROM_WHERE", 0))
                .putExtra("ORIENTATION", orientationOf(path))
                .putExtra("IS_AUDIO_SUPPORTED", getIntent().getBooleanExtra("IS_AUDIO_SUPPORTED", false));
        startActivityForResult(intent, REQUEST_PROCESS);
    }
}
