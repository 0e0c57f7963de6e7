// Stand-in for the forked cropper (com.edmodo.cropper.CropImageView of the app's own fork, not cropper
// 1.0.1): an ImageView that shows the picture fitted in the view, draws crop boxes over it that the
// finger moves by their edges, corners or middle, and cuts the boxes out of the bitmap. Only the members
// the app calls; the fork's one-letter names are kept.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.CoordinateCallback;
import unnamed.CropRegion;
import unnamed.OnCropRemoveListener;

public class CropImageView extends ImageView {
    private static final float TOUCH_SLOP_DP = 24;
    private static final float MIN_SIZE_DP = 30;

    private Bitmap bitmap;
    /** Where the bitmap is drawn, in view pixels. */
    private final RectF bitmapRect = new RectF();
    /** The boxes in view pixels; the first one is the box of getCroppedImage. */
    private final List<Box> boxes = new ArrayList<Box>();
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean overlayEnabled = true;
    /** The main box stays a square (an avatar crop). */
    private boolean fixedAspectRatio;
    private boolean introShown;
    private int introRotation;
    private CoordinateCallback initCoordinateCallback;
    private OnCropRemoveListener removeListener;

    private Box touchedBox;
    private int touchedEdges;
    private float lastX;
    private float lastY;

    private static class Box {
        final int id;
        final int color;
        final RectF rect = new RectF();
        /** Insets as parts of the bitmap's width and height: left, top, right, bottom. */
        final float[] insets;

        Box(int id, int color, float[] insets) {
            this.id = id;
            this.color = color;
            this.insets = insets;
        }
    }

    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 4;
    private static final int BOTTOM = 8;
    private static final int MOVE = 16;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(dp(2));
        shadePaint.setColor(0x88000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp(16));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        layoutBoxes(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutBoxes(true);
    }

    /** Fits the bitmap in the view and puts every box at its insets (10% on each side for the main box). */
    private void layoutBoxes(boolean notify) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(vw / bitmap.getWidth(), vh / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (vw - w) / 2;
        float top = getPaddingTop() + (vh - h) / 2;
        bitmapRect.set(left, top, left + w, top + h);
        if (boxes.isEmpty()) {
            boxes.add(new Box(0, Color.WHITE, new float[]{0.1f, 0.1f, 0.1f, 0.1f}));
        }
        for (Box box : boxes) {
            place(box);
        }
        if (fixedAspectRatio) {
            RectF r = boxes.get(0).rect;
            float side = Math.min(r.width(), r.height());
            r.set(r.centerX() - side / 2, r.centerY() - side / 2, r.centerX() + side / 2, r.centerY() + side / 2);
        }
        if (notify && initCoordinateCallback != null) {
            RectF r = boxes.get(0).rect;
            Rect bounds = new Rect();
            bitmapRect.round(bounds);
            initCoordinateCallback.onCoordinate(introRotation, bounds, r.left, r.top, r.right, r.bottom);
        }
        invalidate();
    }

    private void place(Box box) {
        float w = bitmapRect.width();
        float h = bitmapRect.height();
        box.rect.set(bitmapRect.left + box.insets[0] * w, bitmapRect.top + box.insets[1] * h,
                bitmapRect.right - box.insets[2] * w, bitmapRect.bottom - box.insets[3] * h);
    }

    /** Shows the crop intro over the picture. */
    public void showIntro() {
        introShown = true;
        invalidate();
    }

    /** Hides the crop intro. */
    public void hideIntro() {
        introShown = false;
        invalidate();
    }

    /** Lets go of the picture when the screen closes. */
    public void release() {
        bitmap = null;
        boxes.clear();
        super.setImageBitmap(null);
    }

    /** Turns the picture by degrees (clockwise) and puts the boxes back at their start. */
    public void rotate(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        super.setImageBitmap(rotated);
        bitmap = rotated;
        layoutBoxes(false);
    }

    /** The angle the intro text is drawn at, to match the way the phone was held. */
    public void setIntroRotation(int rotation) {
        introRotation = rotation;
        invalidate();
    }

    /** Adds a box for a region. */
    public void addRegion(CropRegion region) {
        removeRegion(region.getId());
        Box box = new Box(region.getId(), region.getColor(), new float[]{region.getLeft(), region.getTop(),
                region.getRight(), region.getBottom()});
        boxes.add(box);
        if (!bitmapRect.isEmpty()) {
            place(box);
        }
        invalidate();
    }

    /** Makes this region the only box. */
    public void setOnlyRegion(CropRegion region) {
        boxes.clear();
        addRegion(region);
    }

    /** Removes the box of a region. */
    public void removeRegion(int id) {
        boolean removed = false;
        for (int i = boxes.size() - 1; i >= 0; i--) {
            if (boxes.get(i).id == id) {
                boxes.remove(i);
                removed = true;
            }
        }
        // the screen learns of a removed region through its listener
        if (removed && removeListener != null) {
            removeListener.onCropRemoved(id);
        }
        invalidate();
    }

    /** The part of the picture inside the box of a region, or null when there is no such box. */
    public Bitmap cropRegion(int id) {
        for (Box box : boxes) {
            if (box.id == id) {
                return crop(box.rect);
            }
        }
        return null;
    }

    /** The part of the picture inside the (first) box. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        if (boxes.isEmpty()) {
            return bitmap;
        }
        return crop(boxes.get(0).rect);
    }

    private Bitmap crop(RectF r) {
        float scale = bitmap.getWidth() / bitmapRect.width();
        int x = clamp(Math.round((r.left - bitmapRect.left) * scale), 0, bitmap.getWidth() - 1);
        int y = clamp(Math.round((r.top - bitmapRect.top) * scale), 0, bitmap.getHeight() - 1);
        int w = clamp(Math.round(r.width() * scale), 1, bitmap.getWidth() - x);
        int h = clamp(Math.round(r.height() * scale), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** The (first) box in view pixels: left, top, right, bottom. */
    public float[] getCoordinate() {
        if (boxes.isEmpty()) {
            return new float[]{0, 0, 0, 0};
        }
        RectF r = boxes.get(0).rect;
        return new float[]{r.left, r.top, r.right, r.bottom};
    }

    /** Keeps the crop box square (for the avatar crop). */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
        layoutBoxes(false);
    }

    public void setEnabledCropOverlayView(boolean enabled) {
        overlayEnabled = enabled;
        invalidate();
    }

    public void setmInitCoordinate(CoordinateCallback callback) {
        initCoordinateCallback = callback;
    }

    public void setOnRemoveCroper(OnCropRemoveListener listener) {
        removeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || !overlayEnabled || boxes.isEmpty()) {
            return;
        }
        RectF main = boxes.get(0).rect;
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, main.top, shadePaint);
        canvas.drawRect(bitmapRect.left, main.bottom, bitmapRect.right, bitmapRect.bottom, shadePaint);
        canvas.drawRect(bitmapRect.left, main.top, main.left, main.bottom, shadePaint);
        canvas.drawRect(main.right, main.top, bitmapRect.right, main.bottom, shadePaint);
        for (Box box : boxes) {
            boxPaint.setColor(box.color);
            canvas.drawRect(box.rect, boxPaint);
        }
        if (introShown) {
            canvas.save();
            canvas.rotate(introRotation, main.centerX(), main.centerY());
            canvas.drawText("拖动边框，框出一道题", main.centerX(), main.centerY(), textPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!overlayEnabled || bitmap == null || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedBox = null;
                for (int i = boxes.size() - 1; i >= 0 && touchedBox == null; i--) {
                    int edges = edgesAt(boxes.get(i).rect, x, y);
                    if (edges != 0) {
                        touchedBox = boxes.get(i);
                        touchedEdges = edges;
                    }
                }
                lastX = x;
                lastY = y;
                return touchedBox != null;
            case MotionEvent.ACTION_MOVE:
                if (touchedBox != null) {
                    drag(touchedBox.rect, touchedEdges, x - lastX, y - lastY);
                    if (fixedAspectRatio && touchedBox == boxes.get(0) && touchedEdges != MOVE) {
                        square(touchedBox.rect, touchedEdges);
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchedBox != null && touchedBox.id != 0 && removeListener != null
                        && (touchedBox.rect.width() < dp(MIN_SIZE_DP) + 1 || touchedBox.rect.height() < dp(MIN_SIZE_DP) + 1)) {
                    // a region squeezed to the least size is taken away
                    int id = touchedBox.id;
                    removeRegion(id);
                }
                touchedBox = null;
                return true;
            default:
                return false;
        }
    }

    private int edgesAt(RectF r, float x, float y) {
        float slop = dp(TOUCH_SLOP_DP);
        if (x < r.left - slop || x > r.right + slop || y < r.top - slop || y > r.bottom + slop) {
            return 0;
        }
        int edges = 0;
        if (Math.abs(x - r.left) <= slop) {
            edges |= LEFT;
        } else if (Math.abs(x - r.right) <= slop) {
            edges |= RIGHT;
        }
        if (Math.abs(y - r.top) <= slop) {
            edges |= TOP;
        } else if (Math.abs(y - r.bottom) <= slop) {
            edges |= BOTTOM;
        }
        if (edges == 0 && r.contains(x, y)) {
            edges = MOVE;
        }
        return edges;
    }

    /** Makes a resized box square again, from the corner opposite the dragged edges, inside the picture. */
    private void square(RectF r, int edges) {
        boolean horizontal = (edges & (LEFT | RIGHT)) != 0;
        boolean vertical = (edges & (TOP | BOTTOM)) != 0;
        float side = horizontal && vertical ? Math.min(r.width(), r.height()) : horizontal ? r.width() : r.height();
        float roomX = (edges & LEFT) != 0 ? r.right - bitmapRect.left : bitmapRect.right - r.left;
        float roomY = (edges & TOP) != 0 ? r.bottom - bitmapRect.top : bitmapRect.bottom - r.top;
        side = Math.min(side, Math.min(roomX, roomY));
        if ((edges & LEFT) != 0) {
            r.left = r.right - side;
        } else {
            r.right = r.left + side;
        }
        if ((edges & TOP) != 0) {
            r.top = r.bottom - side;
        } else {
            r.bottom = r.top + side;
        }
    }

    private void drag(RectF r, int edges, float dx, float dy) {
        float min = dp(MIN_SIZE_DP);
        if (edges == MOVE) {
            dx = Math.max(bitmapRect.left - r.left, Math.min(bitmapRect.right - r.right, dx));
            dy = Math.max(bitmapRect.top - r.top, Math.min(bitmapRect.bottom - r.bottom, dy));
            r.offset(dx, dy);
            return;
        }
        if ((edges & LEFT) != 0) {
            r.left = Math.max(bitmapRect.left, Math.min(r.right - min, r.left + dx));
        }
        if ((edges & RIGHT) != 0) {
            r.right = Math.min(bitmapRect.right, Math.max(r.left + min, r.right + dx));
        }
        if ((edges & TOP) != 0) {
            r.top = Math.max(bitmapRect.top, Math.min(r.bottom - min, r.top + dy));
        }
        if ((edges & BOTTOM) != 0) {
            r.bottom = Math.min(bitmapRect.bottom, Math.max(r.top + min, r.bottom + dy));
        }
    }
}
