/*
 * Crop screen for a user photo: it loads a picture from a PATH extra or from bytes handed over
 * through ImageLoader2 into a crop view locked to a square. On confirm it compresses the crop at
 * quality 80 to a new path, deletes the source file and returns the new path as COMPRESSED_PATH.
 */
package com.lorvifen.homework.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

import unnamed.ImageLoader2;
import unnamed.LogUtils;
import unnamed.ToastUtil;

public class ProcessUserPhotoActivity extends BackActionBarActivity {

	private static final String TAG = "ProcessUserPhotoActivity";
	private CropImageView cropImageView;
	private Button confirmButton;
	private String imagePath;
	private byte[] imageBytes;
	private Bitmap bitmap;
	private Bitmap croppedBitmap;
	private String compressedPath;

	class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Guards against a failed load or a recycled bitmap; the user can still retry or
			// leave.
			if (bitmap != null && !bitmap.isRecycled()) {
				croppedBitmap = cropImageView.getCroppedImage();
				compressedPath = LejentUtils.newImagePath();
				ImageLoader2.compressToFile(croppedBitmap, compressedPath, 80);
				// The source is deleted only after the crop has been written.
				ImageLoader2.deleteFile(imagePath);

				Intent resultData = new Intent();
				resultData.putExtra("COMPRESSED_PATH", compressedPath);
				setResult(RESULT_OK, resultData);
				finish();
			} else {
				ToastUtil.show("加载图片失败");
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_process_user_photo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("编辑头像");
		imagePath = getIntent().getStringExtra("PATH");
		imageBytes = ImageLoader2.getImageBytes();
		// The handover is cleared at once so later screens do not reuse these bytes.
		ImageLoader2.setImageBytes(null);
		LogUtils.d(TAG, "parsedPath is " + imagePath);

		cropImageView = (CropImageView) findViewById(R.id.ivProcessUserPhoto);
		confirmButton = (Button) findViewById(R.id.btnProcessUserPhotoConfirm);

		// Locks the crop frame to a square.
		cropImageView.setFixedAspectRatio(true);

		if (imagePath != null) {
			if (!imagePath.startsWith("content://")) {
				imagePath = "file://" + imagePath;
			}
			// Path images are loaded with a 500x500 target, while byte images below are scaled to
			// 1000x1000.
			bitmap = ImageLoader.getInstance().loadImageSync(imagePath, new ImageSize(500, 500));
		} else if (bitmap == null && imageBytes != null) {
			bitmap = ImageLoader2.decodeBytes(imageBytes);
			bitmap = ImageLoader2.scaleBitmap(bitmap, new ImageSize(1000, 1000), 90, true);
		}

		// The bitmap may be null when neither source exists; confirm then shows the load-failure
		// toast.
		cropImageView.setImageBitmap(bitmap);

		confirmButton.setOnClickListener(new ConfirmClickListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed; other keys keep the default behaviour.
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
	}
}
