package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Turns a decoded image upright according to the orientation stored for its Uri.
 */
public class ImageOrientation {

    /**
     * @return a new upright bitmap, or the given one when it needs no turning
     */
    public static Bitmap applyOrientation(Bitmap bitmap, Context context, Uri uri) {
        int rotation = BitmapUtils.getRotation(context, uri);
        // Zero or a negative rotation returns the same bitmap object, not a copy.
        if (rotation <= 0) {
            return bitmap;
        }
        RotatedBitmap rotated = new RotatedBitmap(bitmap, rotation);
        // Passing true filters the turned pixels. The source bitmap is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotated.createRotationMatrix(), true);
    }
}
