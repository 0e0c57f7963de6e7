/*
 * Shows a captured photo in a crop view, lets the user rotate and adjust the crop frame, then
 * saves the crop as a new compressed file and hands it on according to the FROM_WHERE entry code.
 * onCreate reads the extras, binds the views, and then loadPicture posts work that runs after
 * layout: it decodes and scales the image, starts a background sharpness check, places the hint
 * and wires the buttons. On confirm in search mode, the crop-change check and the volatile
 * sharpness flag decide whether a pre-upload dialog is shown first. submitCroppedImage then
 * returns the path as a result, opens audio editing, uploads a question and opens its detail, or
 * opens the submit screen.
 */
package com.lorvifen.homework.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.LejentUtils;

import unnamed.AnalyticsFacade;
import unnamed.BlurUtils;
import unnamed.CoordinateCallback;
import unnamed.DisplayUtils;
import unnamed.ImageLoader2;
import unnamed.LogUtils;
import unnamed.NotificationHelper;
import unnamed.PrefsHelper;
import unnamed.QuestionUploader;
import unnamed.TouchScaleEffect;
import unnamed.ToastUtil;

public class ProcessPictureActivity extends BackActionBarActivity {
	private static final String LOG_TAG = "ProcessPictureActivity";
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_SEARCH = 1;

	/**
	 * Request code for AudioEditActivity; onActivityResult does not check it and forwards any OK
	 * result.
	 */
	private static final int REQUEST_AUDIO_EDIT = 20;
	private CropImageView cropImageView;

	/**
	 * Set when a search-mode submission starts and cleared only if cropping throws.
	 */
	private boolean isProcessing;
	private ImageButton abortButton = null;
	private ImageButton uploadButton = null;
	private ImageButton rotateButton = null;
	private LinearLayout preDialogLayout;
	private TextView preDialogTitle;
	private TextView preDialogDescription;
	private ImageView preDialogCorrectImage;
	private ImageView preDialogErrorImage;
	private TextView positiveButton;
	private TextView negativeButton;
	private TextView editPhotoMarkText = null;
	private TextView abortText;
	private TextView rotateText;
	private String imagePath;
	/**
	 * In-memory image handed over through ImageLoader2; when present, loadPicture uses it instead
	 * of imagePath.
	 */
	private byte[] imageBytes;
	/**
	 * Capture rotation in degrees; the cropped bitmap is rotated by it, and the UI is
	 * counter-rotated with inverseRotation.
	 */
	private int orientation;
	/**
	 * Bitmap fitted to the view and shown for cropping; if it is still null after loading, the
	 * activity finishes.
	 */
	private Bitmap scaledBitmap;
	private Bitmap croppedBitmap;
	private Context context;
	private boolean isAudioSupported;
	/**
	 * Baseline crop frame that hasCropChanged compares against, filled by the view's
	 * initial-coordinate callback and reset before each rotation.
	 */
	private float[] initialCoordinate = new float[] { 0, 0, 0, 0 };
	// 图片是否清晰，默认是清晰的
	private volatile boolean isSharp = true;
	/**
	 * Result of the last hasCropChanged call, read again by the pre-dialog's positive button.
	 */
	private boolean isCropChanged = true;

	/**
	 * Entry code from the FROM_WHERE extra, and 0 when started from a URI; it selects the mode,
	 * the hint and where the result goes.
	 */
	private int fromWhere;

	/**
	 * Does nothing until a bitmap has loaded; otherwise it records the current frame as the new
	 * baseline and then rotates the crop view by 90 degrees.
	 */
	class RotateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AnalyticsFacade.trackResourceEvent(R.string.umeng1_picture_rotation, ProcessPictureActivity.this);
			if (scaledBitmap != null) {
				initialCoordinate = cropImageView.getCoordinate();
				rotateCrop(90);
			}
		}
	}

	/**
	 * Because isSharp starts true, a confirm made before measureSharpnessAsync finishes treats the
	 * image as sharp.
	 */
	class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 如果是拍照搜题，就判断图片是否清晰和裁剪框是否改变
			if (isQuestionSearchMode()) {
				isCropChanged = hasCropChanged();
				// 裁剪框有改变且图片清晰，才算合格
				if (isCropChanged && isSharp) {
					submitCroppedImage();
				} else {
					setupPreDialog();
				}
			} else {
				submitCroppedImage();
			}
		}
	}

	/**
	 * 保存截好的选区图片
	 */
	private void submitCroppedImage() {
		// Blocks double taps; hidePreDialog, onResume and the crop-failure path enable the button
		// again.
		uploadButton.setEnabled(false);
		if (isQuestionSearchMode()) {
			// Only search mode guards with isProcessing, and the flag is reset only when cropping
			// fails, so one activity instance uploads at most one question.
			if (isProcessing)
				return;
			isProcessing = true;
		}
		try {
			// On failure nothing is saved or deleted and the user can try again.
			croppedBitmap = cropImageView.getCroppedImage();
			// The crop is rotated by the capture orientation before it is saved.
			croppedBitmap = ImageLoader2.rotateBitmap(croppedBitmap, orientation);
		} catch (Throwable e) {
			LogUtils.e(LOG_TAG, "creating croppedImage", e);
			isProcessing = false;
			uploadButton.setEnabled(true);
			ToastUtil.show("编辑图片失败，重新尝试");
			return;
		}
		String croppedPath = LejentUtils.newImagePath();
		ImageLoader2.cacheBitmap("file://" + croppedPath, croppedBitmap);
		// Search uploads are compressed at quality 80; the other entries keep quality 100.
		if (isQuestionSearchMode()) {
			ImageLoader2.compressToFile(croppedBitmap, croppedPath, 80);
		} else {
			ImageLoader2.compressToFile(croppedBitmap, croppedPath, 100);
		}
		// The source file is deleted only after the crop has been written.
		ImageLoader2.deleteFile(imagePath);

		// 这几个入口截取图片后直接返回
		if (fromWhere == 8 || fromWhere == 11 || fromWhere == 16) {
			LogUtils.d("Camera activity", "Return directly.");
			Intent resultData = new Intent();
			resultData.putExtra("COMPRESSED_PATH", croppedPath);
			setResult(RESULT_OK, resultData);
			finish();
			return;
		}
		// This activity stays open under AudioEditActivity; onActivityResult closes it when that
		// screen returns OK, and onResume enables the upload button again if it is cancelled.
		if (fromWhere == 1) {
			Intent subIntent = new Intent(this, AudioEditActivity.class);
			subIntent.putExtra("COMPRESSED_PATH", croppedPath);
			subIntent.putExtra("IS_AUDIO_SUPPORTED", isAudioSupported);
			startActivityForResult(subIntent, REQUEST_AUDIO_EDIT);
			return;
		}
		// Entries 13 and 14 open MainActivity and then continue to the upload below; entry 0 only
		// sets the result, and other codes set none here.
		if (fromWhere == 13) {
			AnalyticsFacade.trackEvent("question_from_shortcut", this);
			context.startActivity(new Intent(context, MainActivity.class));
			setResult(RESULT_OK);
		} else if (fromWhere == 14) {
			AnalyticsFacade.trackEvent("question_from_guide", this);
			context.startActivity(new Intent(context, MainActivity.class));
			setResult(RESULT_OK);
		} else if (fromWhere == 0) {
			AnalyticsFacade.trackEvent("question_from_homepage", this);
			setResult(RESULT_OK);
		}

		// Only entry 15 reaches the else branch, because the other non-search codes returned
		// above, so IS_GOTO_CORRECTION is true there.
		if (isQuestionSearchMode()) {
			Question question = QuestionUploader.createQuestion(croppedPath);
			QuestionUploader.upload(question);
			openQuestionDetail(question);
		} else {
			Intent intent = new Intent();
			intent.setClass(context, SubmitQuestionActivity.class);
			intent.putExtra("IMAGE_PATH", croppedPath);
			intent.putExtra("IS_GOTO_CORRECTION", fromWhere == 15 ? true : false);
			context.startActivity(intent);
			finish();
		}
	}

	/**
	 * Any OK result, together with its data, is passed up and closes this screen; a cancel leaves
	 * the user on the crop screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Persists whether the crop intro still has to be shown; 0 means it has been shown.
	 */
	public void setToastFlag(int hasShowProcessPictureTipsFlag) {
		PrefsHelper.getInstance().putFirstInt("SHOW_TOAST_PROCESS_FLAG", hasShowProcessPictureTipsFlag).commit();

	}

	/**
	 * The default of 1 makes the intro show on first use.
	 */
	public int getToastFlag() {
		return PrefsHelper.getInstance().getFirstInt("SHOW_TOAST_PROCESS_FLAG", 1);

	}

	/**
	 * Entry 11 gets no tip; entry 15 only changes the hint text; other entries show the intro once
	 * ever and hide it after 3000 ms.
	 */
	private void showCropTips() {
		if (fromWhere != 11) {
			if (fromWhere == 15) {
				editPhotoMarkText.setText("剪出要批改的范围~");
			} else {
				int hasShowProcessPictureTipsFlag = getToastFlag();
				if (hasShowProcessPictureTipsFlag == 1) {
					AnalyticsFacade.trackEvent("show_crop_introduction", this);
					cropImageView.showIntro();
					setToastFlag(0);
					cropImageView.postDelayed(new Runnable() {
						@Override
						public void run() {
							cropImageView.hideIntro();
						}
					}, 3000);
				}
			}
		}
	}

	/**
	 * 上传图片前进行判断，如果图片模糊或者裁剪框没有改变，弹出对话
	 */
	private void setupPreDialog() {
		// When the image is sharp, the dialog was reached because the crop was unchanged, so the
		// one-question texts replace whatever the views hold; a blurry image keeps the current
		// texts.
		if (isSharp) {
			preDialogTitle.setText("一次搜一题");
			preDialogDescription.setText("选择一道题，搜的更准哦");
			preDialogCorrectImage.setImageResource(R.drawable.pre_upload_unique);
			preDialogErrorImage.setImageResource(R.drawable.pre_upload_mutiple);
			negativeButton.setText("去剪裁");
		}

		// 对PreDialog进行旋转
		com.nineoldandroids.animation.ObjectAnimator anim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(preDialogLayout, "rotation", 0, inverseRotation(orientation));
		anim.setDuration(0);
		anim.start();

		// For a blurry image, clearing isSharp lets the next pass through the dialog treat the
		// image as sharp; if the crop is also unchanged, the dialog reopens in its unchanged-crop
		// form, so a blurry uncropped image needs two confirms before upload.
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePreDialog();
				if (!isSharp) {
					isSharp = true;
					// 图片清晰，并且裁剪框没有改变
					if (!isCropChanged) {
						setupPreDialog();
						return;
					}
				}
				submitCroppedImage();
			}

		});
		// On the blurry dialog this leaves the screen; on the unchanged-crop dialog it only closes
		// the dialog so the user can adjust the frame.
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hidePreDialog();
				if (!isSharp) {
					AnalyticsFacade.trackResourceEvent(R.string.umeng1_picture_abort, ProcessPictureActivity.this);
					if (fromWhere == 11) {
						finish();
					} else {
						exitActivity();
					}
				}
			}
		});
		showPreDialog();
	}

	/**
	 * 显示预提交对话框
	 */
	private void showPreDialog() {
		// While the dialog is visible, every control behind it, including the crop overlay, is
		// disabled; hidePreDialog enables them all again.
		preDialogLayout.setVisibility(View.VISIBLE);
		abortButton.setEnabled(false);
		uploadButton.setEnabled(false);
		rotateButton.setEnabled(false);
		cropImageView.setEnabledCropOverlayView(false);
	}

	/**
	 * 隐藏预提交对话框
	 */
	private void hidePreDialog() {
		preDialogLayout.setVisibility(View.GONE);
		abortButton.setEnabled(true);
		uploadButton.setEnabled(true);
		rotateButton.setEnabled(true);
		cropImageView.setEnabledCropOverlayView(true);
	}

	/**
	 * Takes y before x; both are view offsets computed in loadPicture. The buttons are always
	 * counter-rotated, but the hint is shown only for entry 0.
	 */
	private void updateHintPosition(final int y, final int x) {
		final int DIRECTION = inverseRotation(orientation);
		rotateView(rotateButton, DIRECTION);
		rotateView(abortButton, DIRECTION);
		rotateView(uploadButton, DIRECTION);

		if (fromWhere != 0) {
			editPhotoMarkText.setVisibility(View.INVISIBLE);
		} else {
			// Posted so that the parent and the hint have been measured before their sizes are
			// read.
			editPhotoMarkText.post(new Runnable() {
				@Override
				public void run() {
					View parent = (View) editPhotoMarkText.getParent();
					if (parent != null) {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editPhotoMarkText.getLayoutParams();
						int TITLE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.process_picture_toolbar_height);
						// With a non-zero orientation the x offset is shifted by half the
						// difference between the parent height plus toolbar and the parent width,
						// e.g. x 60, parent 1080x1920 and toolbar 100 give 60 + 1010 - 540 = 530.
						params.bottomMargin = orientation == 0 ? y : x + (parent.getHeight() + TITLE_HEIGHT) / 2 - parent.getWidth() / 2;
						editPhotoMarkText.setLayoutParams(params);

						int[] loc = new int[2];
						editPhotoMarkText.getLocationOnScreen(loc);
						// The pivot is the offset from the hint's on-screen left edge to the
						// parent's horizontal centre.
						int pivotX = parent.getWidth() / 2 - loc[0];
						int pivotY = params.bottomMargin - (parent.getHeight() + TITLE_HEIGHT) / 2 + editPhotoMarkText.getHeight();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							editPhotoMarkText.setPivotX(pivotX);
							editPhotoMarkText.setPivotY(pivotY);
							editPhotoMarkText.setRotation(inverseRotation(orientation));
							editPhotoMarkText.setAlpha(1);

							// Six evenly spaced keyframes over 5000 ms fade the hint in during the
							// first second, hold it, and fade it out in the last second.
							ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(editPhotoMarkText, "alpha", 0, 1, 1, 1, 1, 0);
							alphaAnim.setDuration(5000);
							alphaAnim.start();
						} else {
							// Before Honeycomb, AnimatorProxy is used, and the computed pivot
							// values are applied as X and Y positions.
							AnimatorProxy editPhotoMarkTextHelper = AnimatorProxy.wrap(editPhotoMarkText);
							editPhotoMarkTextHelper.setX(pivotX);
							editPhotoMarkTextHelper.setY(pivotY);
							editPhotoMarkTextHelper.setAlpha(1);
							editPhotoMarkTextHelper.setRotation(inverseRotation(orientation));

							com.nineoldandroids.animation.ObjectAnimator alphaAnim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(editPhotoMarkText, "alpha", 0, 1, 1, 1, 1, 0);
							alphaAnim.setDuration(5000);
							alphaAnim.start();
						}
					}
				}
			});
		}
	}

	/**
	 * Uses View.setRotation from Honeycomb on; earlier versions get a zero-duration
	 * nineoldandroids animation from 0.
	 */
	private void rotateView(View view, float rotation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setRotation(rotation);
		} else {
			com.nineoldandroids.animation.ObjectAnimator anim = com.nineoldandroids.animation.ObjectAnimator.ofFloat(view, "rotation", 0, rotation);
			anim.setDuration(0);
			anim.setInterpolator(new LinearInterpolator());
			anim.start();
		}
	}

	/**
	 * Passes the crop origin, the cropped size and the counter-rotation to the detail screen; if
	 * the view or the crop is missing, it shows an error and only finishes.
	 */
	private void openQuestionDetail(Question question) {
		if (cropImageView != null && croppedBitmap != null) {
			float[] coord = cropImageView.getCoordinate();
			startActivity(new Intent(this, QuestionDetailActivity.class)
					.putExtra("QUESTION", question)
					.putExtra("FROM_WHERE", 17)
					.putExtra("x", coord[0])
					.putExtra("y", coord[1])
					.putExtra("w", croppedBitmap.getWidth())
					.putExtra("h", croppedBitmap.getHeight())
					.putExtra("r", inverseRotation(orientation))
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			// Called after finish so that no window transition animation plays.
			overridePendingTransition(0, 0);
		} else {
			ToastUtil.show("编辑图片失败，重新尝试");
			finish();
		}
	}

	/**
	 * 根据拍摄方向计算反向的旋转角度
	 */
	private int inverseRotation(int orientation) {
		// E.g. 90 gives 270, 270 gives 90, and 0 gives 360 % 360 = 0.
		return (360 - orientation) % 360;
	}

	private void rotateCrop(int angle) {
		// Angles outside 0..360 are ignored.
		if (angle >= 0 && angle <= 360) {
			cropImageView.rotate(angle);
		}
	}

	/**
	 * An extras bundle takes precedence over the URI; a URI start supplies only the path and
	 * orientation, leaving fromWhere 0 and isAudioSupported false.
	 */
	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		Uri uri = getIntent().getData();
		if (bundle != null) {
			imagePath = getIntent().getExtras().getString("PATH");
			fromWhere = getIntent().getExtras().getInt("FROM_WHERE");
			orientation = getIntent().getExtras().getInt("ORIENTATION");
			isAudioSupported = getIntent().getExtras().getBoolean("IS_AUDIO_SUPPORTED");
		} else if (uri != null) {
			imagePath = uri.getQueryParameter("path");
			if (!TextUtils.isEmpty(uri.getQueryParameter("orientation"))) {
				try {
					// An unparsable value leaves orientation at 0.
					orientation = Integer.parseInt(uri.getQueryParameter("orientation"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}

		// The handover is read here and cleared only after it is decoded in loadPicture.
		imageBytes = ImageLoader2.getImageBytes();
		// 统计图片方向
		AnalyticsFacade.trackEvent("photo_direction " + orientation, this);
	}

	/**
	 * 初始化所有布局
	 */
	private void initViews() {
		cropImageView = (CropImageView) findViewById(R.id.ivProcessPicture);
		abortButton = (ImageButton) findViewById(R.id.imbAbortProcessPicture);
		abortText = (TextView) findViewById(R.id.tvAbortProcessPicture);
		uploadButton = (ImageButton) findViewById(R.id.imbUploadProcessPicture);
		rotateButton = (ImageButton) findViewById(R.id.imbRotateProcessPicture);
		rotateText = (TextView) findViewById(R.id.tvRotateProcessPicture);
		editPhotoMarkText = (TextView) findViewById(R.id.imbEditPhotoMark);
		preDialogLayout = (LinearLayout) findViewById(R.id.llPreDialog);
		preDialogTitle = (TextView) findViewById(R.id.tvPreDialogTile);
		preDialogDescription = (TextView) findViewById(R.id.tvPreDialogDescription);
		preDialogCorrectImage = (ImageView) findViewById(R.id.ivPreDialogCorrect);
		preDialogErrorImage = (ImageView) findViewById(R.id.ivPreDialogError);
		positiveButton = (TextView) findViewById(R.id.tvPositiveButton);
		negativeButton = (TextView) findViewById(R.id.tvNegativeButton);
	}

	/**
	 * Runs after layout so the crop view has real dimensions; failures in any step leave
	 * scaledBitmap null, and the activity then finishes.
	 */
	private void loadPicture() {
		cropImageView.post(new Runnable() {
			@Override
			public void run() {
				System.gc();
				try {
					// 确保获取到正确的宽高
					Point screenSize = DisplayUtils.getScreenSize(ProcessPictureActivity.this);
					int width = cropImageView.getWidth();
					int height = cropImageView.getHeight();

					// If the view width differs from the screen width, the screen size replaces
					// both dimensions.
					if (screenSize != null && width != screenSize.x) {
						LogUtils.w(LOG_TAG, "View height is assumed same as screen height. "
								+ "However, they have diff now " + height + " : " + screenSize.y);
						width = screenSize.x;
						height = screenSize.y;
					}
					// 减去margin
					width -= context.getResources().getDimensionPixelSize(R.dimen.process_picture_margin_horizontal) * 2;
					height -= context.getResources().getDimensionPixelSize(R.dimen.process_picture_margin_vertical) * 2;

					if (imageBytes != null) {
						Bitmap certainBitmap = ImageLoader2.decodeBytes(imageBytes);
						// The handover is cleared right after decoding so the same bytes are not
						// picked up again.
						ImageLoader2.setImageBytes(null);
						scaledBitmap = ImageLoader2.scaleBitmap(certainBitmap, new ImageSize(height, width), 90, true);
					} else if (!TextUtils.isEmpty(imagePath)) {
						if (imagePath.endsWith("_sc.jpg")) {
							imagePath = "file://" + imagePath;
						}
						scaledBitmap = ImageLoader.getInstance().loadImageSync(
								imagePath, new ImageSize(width, height));
					}
				} catch (Throwable e) {
					LogUtils.e(LOG_TAG, "scaling bitmap " + e);
				}

				// Records the first frame the view reports as the baseline for hasCropChanged.
				cropImageView.setmInitCoordinate(new CoordinateCallback() {
					@Override
					public void onCoordinate(int rotation, Rect rect, float x1, float y1, float x2, float y2) {
						initialCoordinate[0] = x1;
						initialCoordinate[1] = y1;
						initialCoordinate[2] = x2;
						initialCoordinate[3] = y2;
					}
				});
				cropImageView.setIntroRotation(inverseRotation(orientation));
				if (scaledBitmap == null) {
					// 这里排除gn151机型
					String model = Build.MODEL;
					// The failure toast is skipped on the one listed model, but the activity still
					// finishes.
					if (model==null||!model.toLowerCase().equals("gn151"))
						ToastUtil.show("编辑图片失败");
					uploadButton.setEnabled(false);
					finish();
				} else {
					cropImageView.setImageBitmap(scaledBitmap);
					measureSharpnessAsync();
					final int TITLE_HEIGHT = getResources().getDimensionPixelSize(R.dimen.process_picture_toolbar_height);
					// y is the toolbar height plus the top gap plus 190/1600 of the bitmap height,
					// e.g. toolbar 100, view 1000 tall and bitmap 800 tall give 100 + 100 + 95 =
					// 295; x is the left gap plus one twentieth of the bitmap width.
					updateHintPosition(TITLE_HEIGHT + (cropImageView.getHeight() - scaledBitmap.getHeight()) / 2 + scaledBitmap.getHeight() * 190
							/ 1600, (cropImageView.getWidth() - scaledBitmap.getWidth()) / 2 + scaledBitmap.getWidth() / 20);
					showCropTips();
					// Buttons are wired only after a successful load, so taps made before then do
					// nothing.
					setupButtons();
				}
			}
		});
	}

	private void setupButtons() {
		View.OnClickListener abort = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsFacade.trackResourceEvent(R.string.umeng1_picture_abort, ProcessPictureActivity.this);
				if (fromWhere == 11) {
					finish();
				} else {
					exitActivity();
				}
			}
		};
		abortButton.setOnClickListener(abort);
		abortText.setOnClickListener(abort);
		uploadButton.setOnClickListener(new ConfirmClickListener());
		RotateClickListener rotate = new RotateClickListener();
		rotateButton.setOnClickListener(rotate);
		rotateText.setOnClickListener(rotate);

		TouchScaleEffect.addPressEffect(abortButton);
		TouchScaleEffect.addPressEffect(uploadButton);
		TouchScaleEffect.addPressEffect(rotateButton);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;
		hideActionBar();
		// Extras must be read before loadPicture, because it uses fromWhere and orientation, and
		// views must be bound before it posts to cropImageView.
		readIntentExtras();
		initViews();
		NotificationHelper.init(this);
		// 默认隐藏提示
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The hint starts fully transparent; updateHintPosition fades it in for entry 0.
			editPhotoMarkText.setAlpha(0);
		} else {
			AnimatorProxy.wrap(editPhotoMarkText).setAlpha(0);
		}
		loadPicture();
	}

	/**
	 * 计算图像模糊度
	 */
	public void measureSharpnessAsync() {
		// The worker reads scaledBitmap and writes the volatile isSharp; a blur score above 400
		// counts as sharp.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				Double result = BlurUtils.measureBlur(scaledBitmap);
				LogUtils.d(LOG_TAG, "BlurDegree " + result + " consume " + (System.currentTimeMillis() - start));
				isSharp = result > 400;
			}
		}).start();

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_process_picture2;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The display bitmap is recycled unless it is the same object as the cropped one.
		if (scaledBitmap != croppedBitmap) {
			ImageLoader2.recycleBitmap(scaledBitmap);
		}
		if (cropImageView != null) {
			cropImageView.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the dialog is visible, any key press only closes it.
		if (preDialogLayout.getVisibility() == View.VISIBLE) {
			hidePreDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables upload on return, for example after AudioEditActivity is cancelled.
		if (uploadButton != null) {
			uploadButton.setEnabled(true);
		}
	}

	/**
	 * 判断图像区域是否改变了
	 */
	private boolean hasCropChanged() {
		boolean result = false;
		LogUtils.d(LOG_TAG, "之前： " + initialCoordinate[0] + " " + initialCoordinate[1] + " " + initialCoordinate[2]
				+ " " + initialCoordinate[3]);
		float[] endOfCoordinate = cropImageView.getCoordinate();
		LogUtils.d("coordinate", "提交： " + endOfCoordinate[0] + " " + endOfCoordinate[1] + " " + endOfCoordinate[2]
				+ " " + endOfCoordinate[3]);
		// 任一坐标有变化，就算改了截图区域
		for (int i = 0; i < 4; i++) {
			if (Math.abs(initialCoordinate[i] - endOfCoordinate[i]) >= 0.001) {
				result = true;
				break;
			}
		}
		// 统计没剪后提交数
		if (!result) {
			AnalyticsFacade.trackResourceEvent(R.string.umeng1_sub_question_without_crop, this);
		}
		return result;
	}

	private void exitActivity() {
		finish();
	}

	/**
	 * Search mode covers every entry code except 8, 1, 11, 15 and 16, including 0, 13, 14 and URI
	 * starts.
	 */
	private boolean isQuestionSearchMode() {
		return (fromWhere != 8
				&& fromWhere != 1
				&& fromWhere != 11
				&& fromWhere != 15
		&& fromWhere != 16);
	}
}
