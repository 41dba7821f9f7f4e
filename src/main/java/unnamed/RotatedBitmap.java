package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Bitmap presentation with rotation (support orientation)
 *
 */
public class RotatedBitmap {

    private Bitmap bitmap;


    /**
     * Orientation in degree
     */
    private int rotation;

    private int rotatedWidth;


    private int rotatedHeight;


    private int bitmapWidth;


    private int bitmapHeight;




    /**
     * Constructor
     *
     * @param bitmap
     * @param rotation
     */
    public RotatedBitmap(Bitmap bitmap, int rotation) {
        // Java's % keeps the sign, so 450 becomes 90 and -90 stays -90. setRotation stores its
        // value unreduced, and getRotation reduces it on read.
        this.rotation = rotation % 360;
        // With a null bitmap the bounds are not recomputed and keep their previous values.
        setBitmap(bitmap);
    }

    /**
     * Set orientation
     *
     * @param value
     */
    public void setRotation(int value) {
        rotation = value;
        computeBounds();
    }

    /**
     * Get orientation
     *
     * @return
     */
    public int getRotation() {
        return rotation % 360;
    }

    /**
     * Get bitmap.
     *
     * @return
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Set bitmap.
     *
     * @param b bitmap
     */
    public void setBitmap(Bitmap b) {
    	// save the bitmap for later use
        bitmap = b;
        // if the bitmap is not null
        // get the bitmap width&height
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            // this is to update the instance attributes
            // such as the rotatedWidth and rotatedHeight
            computeBounds();
        }
    }

    /**
     * Compute the rotated width and height based on the image width/height
     *  and the orientation
     */
    private void computeBounds() {
        Matrix transformation = new Matrix();
        // Only the size of the mapped rectangle is used, so the translations do not affect the
        // result. For example, 400x300 at 90 degrees gives 300x400, and at 45 degrees both sides
        // are 494 after truncation.
        int half = bitmapWidth/2;
        transformation.preTranslate(-half, -(bitmapHeight/2));
        transformation.postRotate(rotation);
        transformation.postTranslate(half, half);

        // the original bitmap bounds (1st rectangle)
        RectF bitmapBounds = new RectF(0f, 0f, bitmapWidth, bitmapHeight);
        transformation.mapRect(bitmapBounds);
        
        // the new bounds for the bitmap (2nd rectangle, axis-aligned and tightly bounding)
        rotatedWidth = (int)bitmapBounds.width();
        rotatedHeight = (int)bitmapBounds.height();
    }

    /**
     * Create rotation matrix
     *
     * @return
     */
    public Matrix createRotationMatrix() {
        Matrix transformation = new Matrix();
        // Rotates about the bitmap centre, then centres the result in the rotated box. This relies
        // on computeBounds having run for the current rotation. Rotation 0 gives the identity
        // matrix.
        if (rotation != 0) {
            transformation.preTranslate(-(bitmapWidth/2), -(bitmapHeight/2));
            transformation.postRotate(rotation);
            transformation.postTranslate(rotatedWidth/2, rotatedHeight/2);
        }
        return transformation;
    }


    /**
     * Get the rotated bounding box's height in pixels
     * @return int
     */
    public int getRotatedHeight() {
        return rotatedHeight;
    }

    /**
     * Get the rotated bounding box's width in pixels
     * @return int
     */
    public int getRotatedWidth() {
        return rotatedWidth;
    }

    public void recycle() {
        // Sizes and rotation survive recycling.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
