/*
 * Lets the user mark up to three regions of one picture, indexed 0, 1 and 2 for question, answer
 * and summary, and returns each region as a separately saved image. onCreate reads the picture
 * source and the pictureIds and canAdd arrays, binds the checkboxes, then initCropView loads the
 * bitmap into the CropImageView. Checkbox clicks add or remove regions, while onCropRemoved keeps
 * pictureIds in step when a region goes away. The upload click crops each present region, saves it
 * to a new path and returns the paths, widths and heights as arrays aligned by index.
 */
package com.lorvifen.homework.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.utils.LejentUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.BitmapUtils;
import unnamed.LogUtils;
import unnamed.ToastUtil;
import unnamed.IntArrays;
import unnamed.CropRegion;
import unnamed.OnCropRemoveListener;
import unnamed.AnalyticsFacade;

public class ProcessPictrueMultiPartActivity extends BackActionBarActivity implements View.OnClickListener,
    OnCropRemoveListener {

    private static final String logTag = "ProcessPictrueMultiPartActivity";

    // regular
    private byte[] pictureBytes;
    /**
     * picturePath wins over pictureBytes when both are set; savedPath ends up holding the last
     * path the upload wrote.
     */
    private String picturePath, savedPath;

    // widget
    private CropImageView cropView;
    private ImageButton uploadButton, rotateButton;
    private CheckBox addQuestionBox, addAnswerBox, addSummaryBox;

    // special
    private boolean[] canAdd;
    /**
     * Slot i holds i when region i is present and -1 when absent, so {0, -1, 2} means question and
     * summary. It must be non-null, because initCropView and the upload iterate it without a
     * check.
     */
    private int[] pictureIds;

    // added parts
    private int questionColor = 0xFF64B5F6;   // blue
    private int answerColor = 0xFFFDD835;     // yellow
    private int summaryColor = 0xFF6AD88D;    // green

    @Override
    protected int getLayoutId() {
        return R.layout.activity_process_multi_picture;
    }

    private void inflateContent() {
    }

    private Bitmap loadBitmap() {
        Bitmap bitmap = null;
        if (picturePath != null) {
            if (picturePath.endsWith("_sc.jpg")) {
                picturePath = "file://" + picturePath;
            }
            bitmap = BitmapUtils.decodeFile(picturePath);
        } else if (pictureBytes != null) {
            Bitmap b = BitmapUtils.decodeBytes(pictureBytes);
            int angle = getIntent().getIntExtra("ORIENTATION", 0) + 90;
            bitmap = BitmapUtils.scaleAndRotate(b, new ImageSize(BitmapUtils.maxWidth,
                BitmapUtils.maxHeight), angle % 360, true);
        }
        return bitmap;
    }

    /**
     * A null bitmap only shows a toast; the remove listener and the automatic region are still set
     * up.
     */
    private void initCropView() {
        Bitmap bitmap = loadBitmap();
        if (bitmap != null) {
            cropView.setImageBitmap(bitmap);
        } else {
            ToastUtil.showToast("打开图片失败");
        }
        cropView.setOnRemoveCroper(this);

        // here we need to automatically added parts
        int whichAdd = -1, addNum = 0;
        for (int e : pictureIds) {
            if (e != -1) {
                ++addNum;
                whichAdd = e;
            }
        }
        LogUtils.info(logTag, "addNum:" + addNum + ", whichAdd:" + whichAdd);
        if (addNum == 1) {
            CropRegion crop;
            switch (whichAdd) {
                case 1: // answer
                    crop = new CropRegion(1, answerColor, 0.1f, 0.4f, 0.1f, 0.35f);
                    break;
                case 2: // summary
                    crop = new CropRegion(2, summaryColor, 0.1f, 0.7f, 0.1f, 0.05f);
                    break;
                // Any other id, including 0, gets the question region, with the same values the
                // question checkbox uses.
                default:
                    crop = new CropRegion(0, questionColor, 0.1f, 0.1f, 0.1f, 0.65f);
                    break;
            }
            cropView.setOnlyRegion(crop);
        }
    }

    /**
     * is a certain kind of part added?
     *
     * @param which position in the pictureids list
     * @return is the part added or not
     */
    private boolean isAdded(int which) {
        // An out-of-range index or a null array counts as not added.
        return !(which < 0 || which >= 3 || pictureIds == null) && !(pictureIds[which] == -1);
    }

    /**
     * Builds the result from pictureIds in slot order, so each output index matches a region
     * index.
     */
    class UploadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {        //上传、关闭，编辑处理图片并回传
            List<String> pathList = new ArrayList<String>();
            List<Integer> widths = new ArrayList<>(), heights = new ArrayList<>();
            String fallbackPath = "";
            Bitmap bitmap;
            // Absent slots add an empty path and a width and height of -1. For example, {0, -1, 2}
            // yields paths {p0, "", p2} and widths {w0, -1, w2}.
            for (int e : pictureIds) {
                if (e != -1) {
                    bitmap = cropView.cropRegion(e);

                    // Each region gets a fresh path, and savedPath is overwritten on every pass.
                    String path = LejentUtils.newImagePath();
                    savedPath = path;
                    try {
                        // A save failure is logged and shown, and no result is returned.
                        BitmapUtils.saveBitmap(bitmap, path, 1000);
                        // cleanUpSource runs after every successful save, so it runs once per
                        // present region, with the possibly prefixed picturePath.
                        BitmapUtils.cleanUpSource(picturePath);
                    } catch (Exception exp) {
                        LogUtils.error(ProcessPictrueMultiPartActivity.class.getSimpleName(), "Save bitmap " + path
                            + " ERROR " + exp);
                        ToastUtil.showToast("保存图片失败");
                        return;
                    }
                    // Sizes are read from the cropped bitmap before it is cached under its path.
                    widths.add(bitmap.getWidth());
                    heights.add(bitmap.getHeight());
                    BitmapUtils.cacheBitmap(path, bitmap);
                    pathList.add(path);
                } else {
                    pathList.add(fallbackPath);
                    widths.add(-1);
                    heights.add(-1);
                }
            }

            inflateContent();

            Intent i = new Intent();
            String[] array = pathList.toArray(new String[pathList.size()]);
            i.putExtra("COMPRESSED_PATH", array); // compressed path
            Integer[] widthArray = widths.toArray(new Integer[widths.size()]);
            // The Integer lists are turned into int arrays so the extras are plain int arrays.
            i.putExtra("WIDTHS", IntArrays.toIntArray(widthArray));
            Integer[] heightArray = heights.toArray(new Integer[widths.size()]);
            i.putExtra("HEIGHTS", IntArrays.toIntArray(heightArray));

            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    /**
     * implementation for {@link OnCropRemoveListener}
     *
     * update pictureIds to synchronize
     *
     * @param which the position of the removed cropper
     */
    @Override
    public void onCropRemoved(int which) {
        // Indexes outside pictureIds are ignored. Only here is a slot set back to -1; unchecking a
        // box calls removeRegion and does not touch pictureIds directly.
        if (which >= 0 && which < pictureIds.length)
            pictureIds[which] = -1;
    }

    @Override
    public void onClick(View v) {
        CheckBox item = (CheckBox) v;
        int which;
        // tips is indexed by slot, so the resource array needs an entry for each of 0, 1 and 2.
        String[] tips = getResources().getStringArray(R.array.update_new_favorite_error_msg_if_pics_too_many);
        // A view that matches none of the three boxes maps to slot 0.
        if (item == addQuestionBox)
            which = 0;
        else if (item == addAnswerBox)
            which = 1;
        else if (item == addSummaryBox)
            which = 2;
        else
            which = 0;
        // A blocked slot only shows its tip and returns without touching the crop view or the box.
        if (!canAdd[which]) {
            ToastUtil.showToast(tips[which]);
            return;
        }

        // A CheckBox flips its checked state before onClick is called, so isChecked here is the
        // new state, and unchecked means remove.
        if (!item.isChecked()) {  // remove from image sets
            if (item == addQuestionBox) {
                AnalyticsFacade.trackResourceEvent(R.string.umeng1_process_pic_notebook_rm_que, this);
                LogUtils.d(logTag, "remove question");
                cropView.removeRegion(0);
            } else if (item == addAnswerBox) {
                AnalyticsFacade.trackResourceEvent(R.string.umeng1_process_pic_notebook_rm_ans, this);
                LogUtils.d(logTag, "remove answer");
                cropView.removeRegion(1);
            } else if (item == addSummaryBox) {
                AnalyticsFacade.trackResourceEvent(R.string.umeng1_process_pic_notebook_rm_sum, this);
                LogUtils.d(logTag, "remove sumart");
                cropView.removeRegion(2);
            }
            item.setChecked(false);
        } else {
            CropRegion crop = null;
            if (item == addQuestionBox) {
                AnalyticsFacade.trackResourceEvent(R.string.umeng1_process_pic_notebook_add_que, this);
                LogUtils.d(logTag, "add question");
                // Marking the slot here is what makes the upload include this region.
                pictureIds[0] = 0;
                crop = new CropRegion(0, questionColor, 0.1f, 0.1f, 0.1f, 0.65f);
            } else if (item == addAnswerBox) {
                AnalyticsFacade.trackResourceEvent(R.string.umeng1_process_pic_notebook_add_ans, this);
                LogUtils.d(logTag, "add answer");
                pictureIds[1] = 1;
                crop = new CropRegion(1, answerColor, 0.1f, 0.4f, 0.1f, 0.35f);
            } else if (item == addSummaryBox) {
                AnalyticsFacade.trackResourceEvent(R.string.umeng1_process_pic_notebook_add_sum, this);
                LogUtils.d(logTag, "add sumart");
                pictureIds[2] = 2;
                crop = new CropRegion(2, summaryColor, 0.1f, 0.7f, 0.1f, 0.05f);
            }
            cropView.addRegion(crop);
            item.setChecked(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hideActionBar();

        // data initialize
        picturePath = getIntent().getStringExtra("PATH");
        // The pending bytes are taken and then cleared in BitmapUtils, so a later screen does not
        // pick up the same bytes.
        pictureBytes = BitmapUtils.getPendingBytes();
        BitmapUtils.setPendingBytes((byte[]) null);

        pictureIds = getIntent().getIntArrayExtra("ID");    // label of ID, -1, 0, 1, 2 for none, question, ans, sum
        canAdd = getIntent().getBooleanArrayExtra("CAN");   // which [q, a, s] parts can i add into set
        LogUtils.d(logTag, "parsedPath is " + picturePath + ", ids is " + pictureIds);

        // widget link
        cropView = (CropImageView) findViewById(R.id.ivProcessPicture);
        uploadButton = (ImageButton) findViewById(R.id.imbUploadProcessPicture);
        rotateButton = (ImageButton) findViewById(R.id.imbRotateProcessPicture);
        // edit parts
        addQuestionBox = (CheckBox) findViewById(R.id.btnProcessPicAddQuestion);
        addAnswerBox = (CheckBox) findViewById(R.id.btnProcessPicAddAnswer);
        addSummaryBox = (CheckBox) findViewById(R.id.btnProcessPicAddSummary);
        addQuestionBox.setOnClickListener(this);
        addAnswerBox.setOnClickListener(this);
        addSummaryBox.setOnClickListener(this);
        // set default checked
        addQuestionBox.setChecked(isAdded(0));
        addAnswerBox.setChecked(isAdded(1));
        addSummaryBox.setChecked(isAdded(2));

        // check if can be added
        addQuestionBox.setEnabled(canAdd[0]);
        addAnswerBox.setEnabled(canAdd[1]);
        addSummaryBox.setEnabled(canAdd[2]);

        // init crop view
        initCropView();

        // set listener
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click rotates the crop view by another 90 degrees.
                cropView.rotate(90);
            }
        });
        uploadButton.setOnClickListener(new UploadClickListener());
    }
}
