/*
 * Immutable description of one crop box; every value is set once in the constructor and read only
 * through getters.
 */
package unnamed;

/** A crop box of the cropper: its id, colour and start insets as parts of the picture's width and height. */
public class CropRegion {
    private final int id;
    private final int color;
    /**
     * The insets are fractions of the picture's width or height, so 0.1f on a 1000-pixel-wide
     * picture is 100 pixels.
     */
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    public CropRegion(int id, int color, float left, float top, float right, float bottom) {
        this.id = id;
        this.color = color;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }
}
