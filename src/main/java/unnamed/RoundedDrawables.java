/*
 * Builds in memory the binary nine-patch chunk normally compiled from a .9.png, with one
 * stretchable column band and one row band set by the edge sizes. It wraps that chunk with the
 * bitmap in a NinePatchDrawable.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes a stretchable (nine-patch) drawable of a plain bitmap, so a picture with rounded ends (the
 * middle part of a user tag) can be stretched without distorting its ends.
 */
public class RoundedDrawables {

    /**
     * left, top, right and bottom are the pixels at each edge that keep their size; the rest
     * stretches. srcName is the drawable's name (may be null).
     */
    public static Drawable create(Resources res, Bitmap bitmap, int left, int top, int right, int bottom,
                                  String srcName) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // At least one pixel must remain to stretch: a 20-pixel-wide bitmap with left 10 and right
        // 10 gets a plain BitmapDrawable instead.
        if (left + right >= width || top + bottom >= height) {
            return new BitmapDrawable(res, bitmap);
        }
        // Res_png_9patch: header, padding, then the x and y divisions and one colour a region.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
        // The 84-byte capacity matches what is written: 4 header bytes and seven zero ints make
        // 32, the four divisions 16, and the nine colour ints 36.
        chunk.put((byte) 1);
        chunk.put((byte) 2);
        chunk.put((byte) 2);
        chunk.put((byte) 9);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(0);
        chunk.putInt(0);
        // For width 40 with left 10 and right 10 this writes 10 and 30, so columns 10 to 29
        // stretch and 10 pixels at each end keep their size.
        chunk.putInt(left);
        chunk.putInt(width - right);
        chunk.putInt(top);
        chunk.putInt(height - bottom);
        for (int i = 0; i < 9; i++) {
            chunk.putInt(1);
        }
        // The empty Rect gives the drawable zero padding.
        return new NinePatchDrawable(res, bitmap, chunk.array(), new Rect(), srcName);
    }
}
