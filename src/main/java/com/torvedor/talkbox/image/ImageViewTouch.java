/*
 * Displays a bitmap through two matrices. The base matrix turns the bitmap by its rotation and
 * fits it centred in the view, and it is rebuilt whenever a bitmap is set or a layout pass runs.
 * The supplementary matrix holds the user's zoom and pan: the two-finger detector scales it and
 * single-finger moves translate it. applyMatrix joins the two, clamps the result so the image
 * cannot leave gaps at the edges, writes that correction back into the supplementary matrix, and
 * installs the joined matrix on the ImageView.
 */
package com.torvedor.talkbox.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import unnamed.RotatedBitmap;
import unnamed.TwoFingerGestureDetector;

/**
 * Shows a bitmap turned by its rotation and fitted to the view; two fingers zoom it, one finger
 * moves it while zoomed.
 */
public class ImageViewTouch extends ImageView {
    /**
     * Upper bound on the zoom factor of suppMatrix; the lower bound of 1 keeps the user from
     * shrinking the image below the fitted size.
     */
    private static final float MAX_ZOOM = 4.0f;

    private RotatedBitmap displayed;
    /** Turns and fits the bitmap into the view */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and move */
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch matrix for base followed by supp, rebuilt on each applyMatrix call.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch array for reading matrix entries.
     */
    private final float[] values = new float[9];
    private final TwoFingerGestureDetector scaleDetector;
    /**
     * Last finger position; each move pans by the difference from it.
     */
    private float lastX;
    private float lastY;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies setImageMatrix only in MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new TwoFingerGestureDetector(context, new TwoFingerGestureDetector.SimpleScaleGestureListener() {
            @Override
            public boolean onScale(TwoFingerGestureDetector detector) {
                suppMatrix.getValues(values);
                // suppMatrix only ever receives uniform scales and translations, so its MSCALE_X
                // entry is the current zoom.
                float zoom = values[Matrix.MSCALE_X];
                // Example: zoom 3.5 with factor 1.5 would give 5.25, which is clamped to 4, so the
                // post-scale is 4 / 3.5, about 1.14, around the gesture's focus.
                float target = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                suppMatrix.postScale(target / zoom, target / zoom, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
        setImageBitmapReset(bitmap, 0, reset);
    }

    /**
     * @param rotation degrees the bitmap is turned by for display
     * @param reset drop the user's zoom and move
     */
    public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
        displayed = new RotatedBitmap(bitmap, rotation);
        // The bitmap is set unrotated; the rotation comes from baseMatrix.
        super.setImageBitmap(bitmap);
        // With reset false the old zoom and pan are kept, but applyMatrix still clamps them
        // against the new image.
        if (reset) {
            suppMatrix.reset();
        }
        updateBaseMatrix();
        applyMatrix();
    }

    public RotatedBitmap getDisplayedBitmap() {
        return displayed;
    }

    /**
     * Takes the bitmap off the view and recycles it.
     */
    public void clear() {
        // Detaches the bitmap before recycling it, so the view never draws a recycled bitmap.
        super.setImageBitmap(null);
        if (displayed != null) {
            displayed.recycle();
            displayed = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A change in view size changes the fitting scale and offsets.
        updateBaseMatrix();
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no bitmap, the ImageView's default touch handling applies.
        if (displayed == null || displayed.getBitmap() == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event first, so isInProgress is current when a move is checked.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // the finger left on the screen goes on moving the image
            int index = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(index);
            lastY = event.getY(index);
            break;
        case MotionEvent.ACTION_MOVE:
            // Only a lone finger that is not part of a scale gesture pans the image.
            if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                suppMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                applyMatrix();
                lastX = event.getX();
                lastY = event.getY();
            }
            break;
        }
        return true;
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        // Leaves baseMatrix as identity until there is both a bitmap and a measured view.
        if (displayed == null || displayed.getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float width = displayed.getRotatedWidth();
        float height = displayed.getRotatedHeight();
        // Fitting scale. Example: a 1000x500 view and a 2000x2000 rotated image give min(0.5,
        // 0.25) = 0.25, so the image shows at 500x500 and is offset by (250, 0).
        float scale = Math.min(viewWidth / width, viewHeight / height);
        // The rotation matrix comes first, and the scale and centring are applied after it.
        baseMatrix.set(displayed.createRotationMatrix());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
    }

    /**
     * Keeps the image inside the view (centred along a side where it is smaller) and shows it.
     */
    private void applyMatrix() {
        if (displayed == null || displayed.getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        displayMatrix.set(baseMatrix);
        // Post-concatenation applies supp in view coordinates, so the gesture focus points, which
        // are screen positions, act as the scale centres.
        displayMatrix.postConcat(suppMatrix);
        Bitmap bitmap = displayed.getBitmap();
        // The full bitmap bounds, mapped to screen, give the rectangle that gets clamped.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        displayMatrix.mapRect(rect);
        float dx = offset(rect.left, rect.right, getWidth());
        float dy = offset(rect.top, rect.bottom, getHeight());
        // The correction is also stored in suppMatrix so the next gesture starts from the clamped
        // position.
        suppMatrix.postTranslate(dx, dy);
        displayMatrix.postTranslate(dx, dy);
        setImageMatrix(displayMatrix);
    }

    /**
     * Shift needed along one axis. Examples with size 1000: a span of 100..700 is narrower, so it
     * shifts by 200 - 100 = 100 to 200..800; a span of 50..1500 shifts by -50; a span of -600..900
     * shifts by 100.
     */
    private static float offset(float start, float end, float size) {
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
