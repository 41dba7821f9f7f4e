/*
 * Static Android bitmap helpers that clip images to rounded or circular shapes, composite an image
 * through a greyscale mask with a drop shadow and overlay, blur with a neighbour average, decode
 * sampled bitmaps from files or content URIs, and look up an image's rotation. The two mask
 * methods share the same steps: centre-crop the front image onto a black canvas, turn the mask's
 * red channel into inverted alpha, and apply it with DST_IN. Decoding methods make one bounds-only
 * pass to read the size, then a second pass with an inSampleSize. The class keeps no state of its
 * own but reads AppUtils.context and AppUtils.density.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	/**
	 * Returns a new ARGB_8888 bitmap the size of b, with b's pixels kept only inside a rounded
	 * rectangle whose corner radius is radius pixels; b itself is not changed.
	 */
	public static Bitmap toRoundedCorners(Bitmap b, int radius) {
		Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = radius;
		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, so everything outside the rounded rectangle ends
		// up with alpha 0.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// With SRC_IN the bitmap is drawn only where the rounded rectangle already put alpha, and
		// it takes that alpha, so the antialiased edges fade out; the fill colour itself does not
		// reach the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(b, rect, rect, paint);

		return out;
	}

	/**
	 * Like toRoundedCorners, but the rounded rectangle is filled with colour c first.
	 */
	public static Bitmap toRoundedCornersWithColor(Bitmap b, int radius, int c) {
		Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = radius;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(c);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_ATOP draws b only inside the filled shape and blends it over c, so any translucent
		// pixels of b show c behind them.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(b, rect, rect, paint);

		return out;
	}

	/**
	 * Builds a targetWidth by targetHeight image from front seen through mask, adds an outer
	 * blurred shadow, and draws back on top, mirroring mask and back when flip is set. Only
	 * intermediate bitmaps made here are recycled; the caller's front, mask and back are left as
	 * they are.
	 */
	public static Bitmap applyFrameWithShadow(Bitmap front, Bitmap mask,
			Bitmap back, int targetWidth, int targetHeight, boolean flip) {

		Bitmap bFrame = null;
		Bitmap bMask = null;
		Bitmap bFront = null;

		// back is rescaled only when its size differs, and bFrame records the copy so that only
		// this copy is recycled at the end.
		if (back != null
				&& (back.getWidth() != targetWidth || back.getHeight() != targetHeight)) {
			bFrame = Bitmap.createScaledBitmap(back, targetWidth, targetHeight,
					true);
			back = bFrame;
		}

		// When front is at least 210 pixels wide it is scaled by 0.8 times the screen density: 1.2
		// at density 1.5, 0.8 at density 1 and 1.6 at density 2. Other densities leave it
		// unscaled.
		if (AppUtils.density == 1.5f && front.getWidth() >= 210) {

			Matrix m = new Matrix();

			m.setScale(1.2f, 1.2f);

			bFront = Bitmap.createBitmap(front, 0, 0, front.getWidth(),
					front.getHeight(), m, true);

			front = bFront;

		} else if (AppUtils.density == 1 && front.getWidth() >= 210) {

			Matrix m = new Matrix();

			m.setScale(.80f, .80f);

			bFront = Bitmap.createBitmap(front, 0, 0, front.getWidth(),
					front.getHeight(), m, true);

			front = bFront;

		} else if (AppUtils.density == 2 && front.getWidth() >= 210) {

			Matrix m = new Matrix();

			m.setScale(1.6f, 1.6f);

			bFront = Bitmap.createBitmap(front, 0, 0, front.getWidth(),
					front.getHeight(), m, true);

			front = bFront;

		}

		// The mask is stretched to exactly the target size; each axis is scaled on its own, so its
		// aspect ratio is not kept.
		if (mask != null
				&& (mask.getWidth() != targetWidth || mask.getHeight() != targetHeight)) {
			Matrix m = new Matrix();
			float sx = (float) targetWidth / mask.getWidth();
			float sy = (float) targetHeight / mask.getHeight();

			// A negative x scale mirrors the mask horizontally while createBitmap still returns a
			// bitmap of positive width.
			m.setScale(flip ? -sx : sx, sy);

			bMask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(),
					mask.getHeight(), m, true);

			mask = bMask;
		} else {
			if (flip) {
				Matrix m = new Matrix();
				float sx = (float) targetWidth / mask.getWidth();
				float sy = (float) targetHeight / mask.getHeight();

				m.setScale(-sx, sy);

				bMask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(),
						mask.getHeight(), m, true);

				mask = bMask;
			}
		}

		Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		// The canvas starts opaque black, so any target area that front does not cover stays black
		// before the mask is applied.
		output.eraseColor(Color.BLACK);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		// Centre crop: for a 300 pixel wide front and a 200 pixel target, srcCenterX is 50 and the
		// source rect runs from 50 to 250.
		int srcCenterX = (front.getWidth() - targetWidth) / 2;
		int srcCenterY = (front.getHeight() - targetHeight) / 2;

		Rect s = new Rect(srcCenterX, srcCenterY,
				srcCenterX + targetWidth, srcCenterY + targetHeight);

		Rect d = new Rect(0, 0, targetWidth, targetHeight);

		canvas.drawBitmap(front, s, d, paint);

		Bitmap temp = Bitmap.createBitmap(output.getWidth(), output.getHeight(),
				Bitmap.Config.ARGB_8888);

		int pixels[] = new int[temp.getWidth() * temp.getHeight()];

		mask.getPixels(pixels, 0, temp.getWidth(), 0, 0, temp.getWidth(),
				temp.getHeight());

		// turn the inverted mask colour into the alpha channel
		for (int i = 0, n = pixels.length; i < n; ++i) {
			// Shifting left by 8 moves red into the alpha byte, and the inversion gives alpha
			// equal to 255 minus red: a black mask pixel 0xFF000000 becomes 0xFFFFFFFF (kept), a
			// white one 0xFFFFFFFF becomes 0x000000FF (alpha 0, removed).
			pixels[i] = ~(pixels[i] << 8);
		}

		temp.setPixels(pixels, 0, temp.getWidth(), 0, 0, temp.getWidth(),
				temp.getHeight());

		Paint maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		// DST_IN keeps the already drawn front only as far as temp's alpha allows, so the masked
		// image is cut out of output.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(temp, 0, 0, maskPaint);

		// An OUTER blur of radius 7 gives a halo only outside the opaque shape, which becomes the
		// drop shadow.
		BlurMaskFilter blurFilter = new BlurMaskFilter(7.0f, BlurMaskFilter.Blur.OUTER);
		Paint shadowPaint = new Paint();
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setMaskFilter(blurFilter);

		// extractAlpha turns output's alpha into a blurred shadow bitmap that can be larger than
		// output; the offset argument is null, so the size difference is used below instead.
		Bitmap dropShadow = output.extractAlpha(shadowPaint, null);
		Bitmap bmOut = Bitmap.createBitmap(dropShadow.getWidth(),
				dropShadow.getHeight(), Bitmap.Config.ARGB_8888); // Main Canvas
		Canvas canvasMain = new Canvas(bmOut);
		canvasMain.drawBitmap(dropShadow, 0, 0, paint); // Draw Shadow

		// x and y centre output over the shadow bitmap; for a shadow 14 pixels wider, x is 7.
		int x = (bmOut.getWidth() - output.getWidth()) / 2;
		int y = (bmOut.getHeight() - output.getHeight()) / 2;

		canvasMain.drawBitmap(output, x, y, paint); // Draw Bitmap

		// back is drawn last, so it lies over both the shadow and the masked image.
		if (back != null) {
			if (flip) {
				canvasMain.save(Canvas.MATRIX_SAVE_FLAG);
				Matrix matrix = new Matrix();
				matrix.setScale(-1, 1);
				// Scaling by -1 maps back's left edge to x + width and its right edge to x, so the
				// mirrored copy covers the same area as the unmirrored one at x, y.
				matrix.postTranslate(x + back.getWidth(), y);
				canvasMain.drawBitmap(back, matrix, paint);
				canvasMain.restore();
			} else {
				canvasMain.drawBitmap(back, x, y, paint); // Draw Background
			}
		}

		// Only bitmaps created in this method are recycled; bmOut is returned and is not touched.
		temp.recycle();
		temp = null;

		output.recycle();
		output = null;

		dropShadow.recycle();
		dropShadow = null;

		// These three are non-null only when a scaled or mirrored copy was made above.
		if (bFrame != null) {
			bFrame.recycle();
			bFrame = null;
		}

		if (bMask != null) {
			bMask.recycle();
			bMask = null;
		}

		if (bFront != null) {
			bFront.recycle();
			bFront = null;
		}

		return bmOut;

	}

	/**
	 * Returns a bitmap the size of frame holding front scaled to fit, centre-cropped and masked by
	 * frame's red channel in the same way as applyFrameWithShadow; returns null if either argument
	 * is null.
	 */
	public static Bitmap cropWithMask(Bitmap front, Bitmap frame) {

		if (front == null || frame == null) {
			return null;
		}

		int targetWidth = frame.getWidth();
		int targetHeight = frame.getHeight();

		Bitmap bFront = null;
		boolean modify = false;

		// When front is larger in both directions it is scaled down, keeping its aspect ratio, to
		// match frame's longer side. For a 400x300 front and a 200x100 frame, targetHeight becomes
		// 200 * 300 / 400 = 150, and the 200x150 result is cropped with a y offset of 25.
		if (front.getWidth() > frame.getWidth()
				&& front.getHeight() > frame.getHeight()) {

			if (frame.getWidth() > frame.getHeight()) {
				targetHeight = (int) ((float) targetWidth
						* front.getHeight() / front.getWidth());
				modify = true;
			}

			else {
				targetWidth = (int) ((float) targetHeight
						* front.getWidth() / front.getHeight());
				modify = true;
			}

		} else if (front.getWidth() <= frame.getWidth()
				&& front.getHeight() <= frame.getHeight()) {

		} else {
			// When only one dimension of front is larger, front is matched to frame's width if
			// front is wider, otherwise to frame's height. A front that fits inside frame in both
			// directions is not scaled.
			if (frame.getWidth() < front.getWidth()) {
				targetHeight = (int) ((float) targetWidth
						* front.getHeight() / front.getWidth());
				modify = true;
			}

			else {
				targetWidth = (int) ((float) targetHeight
						* front.getWidth() / front.getHeight());
				modify = true;
			}

		}

		// modify is set in every branch that computed a new size, so this covers every case except
		// a front that already fits inside frame.
		if (modify) {

			Matrix m = new Matrix();

			float sx = (float) targetWidth / front.getWidth();
			float sy = (float) targetHeight / front.getHeight();

			m.setScale(sx, sy);

			bFront = Bitmap.createBitmap(front, 0, 0, front.getWidth(),
					front.getHeight(), m, true);
			front = bFront;

		}

		// The crop and output always use frame's own size, whatever size front was scaled to.
		targetWidth = frame.getWidth();
		targetHeight = frame.getHeight();

		Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		output.eraseColor(Color.BLACK);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		// Centre crop of the possibly scaled front into the frame-sized output.
		int srcCenterX = (front.getWidth() - targetWidth) / 2;
		int srcCenterY = (front.getHeight() - targetHeight) / 2;

		Rect s = new Rect(srcCenterX, srcCenterY,
				srcCenterX + targetWidth, srcCenterY + targetHeight);

		Rect d = new Rect(0, 0, targetWidth, targetHeight);

		canvas.drawBitmap(front, s, d, paint);

		Bitmap temp = Bitmap.createBitmap(output.getWidth(), output.getHeight(),
				Bitmap.Config.ARGB_8888);

		int pixels[] = new int[temp.getWidth() * temp.getHeight()];

		// frame supplies the mask; its red channel becomes inverted alpha, so black areas keep
		// front and white areas become transparent.
		frame.getPixels(pixels, 0, temp.getWidth(), 0, 0, temp.getWidth(),
				temp.getHeight());

		// turn the inverted mask colour into the alpha channel
		for (int i = 0, n = pixels.length; i < n; ++i) {
			pixels[i] = ~(pixels[i] << 8);
		}

		temp.setPixels(pixels, 0, temp.getWidth(), 0, 0, temp.getWidth(),
				temp.getHeight());

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(temp, 0, 0, paint);

		temp.recycle();
		temp = null;

		if (bFront != null) {
			bFront.recycle();
			bFront = null;
		}

		return output;
	}

	/**
	 * Returns a new bitmap after blurRadius passes of a four-neighbour average on the red, green
	 * and blue channels, with alpha kept from each pass's input; a blurRadius of 0 or less gives
	 * an unblurred copy.
	 */
	public static Bitmap boxBlur(Bitmap original, int blurRadius) {

		int[] source = new int[original.getWidth() * original.getHeight()];
		// three entries per pixel, one for each color
		int[] bitmap = new int[original.getWidth() * original.getHeight() * 3];
		int[] processedBitmap = new int[original.getWidth()
				* original.getHeight() * 3];

		int[] alpha = new int[original.getWidth() * original.getHeight()];

		original.getPixels(source, 0, original.getWidth(), 0, 0,
				original.getWidth(), original.getHeight());

		// Each pass unpacks source into interleaved RGB plus separate alpha, averages into
		// processedBitmap, then packs the result back into source for the next pass.
		for (int i = 1; i <= blurRadius; i++) {

			for (int x = 0; x < source.length; x++) {
				bitmap[x * 3 + 0] = Color.red(source[x]); // R
				bitmap[x * 3 + 1] = Color.green(source[x]); // G
				bitmap[x * 3 + 2] = Color.blue(source[x]); // B

				alpha[x] = Color.alpha(source[x]); // A
			}

			// processedBitmap starts as a copy, so entries the averaging loop does not reach keep
			// their values from before the pass.
			System.arraycopy(bitmap, 0, processedBitmap, 0, bitmap.length);
			// average of the upper, left, right and lower neighbours
			int pos = original.getWidth() * 3 + 3;
			// The scan starts one row and one pixel in, so the neighbours above and to the left
			// exist, and stops three rows before the end. The neighbours are one row (width * 3
			// entries) and one pixel (3 entries) away in the same channel.
			for (int y = 0; y < original.getHeight() - 3; y++) {
				for (int x = 0; x < original.getWidth() * 3; x++) {
					pos++;
					// Integer division truncates the sum before rounding: neighbours 10, 20, 30
					// and 41 give 101 / 4 = 25.
					processedBitmap[pos] = Math.round((bitmap[pos - original.getWidth() * 3]
							+ bitmap[pos - 3] + bitmap[pos + 3]
							+ bitmap[original.getWidth() * 3 + pos]) / 4);
				}
			}

			// Color.argb rebuilds each pixel from the saved alpha and the averaged channels.
			for (int o = 0; o < source.length; o++) {
				source[o] = Color.argb(alpha[o], processedBitmap[o * 3 + 0], // R
						processedBitmap[o * 3 + 1], // G
						processedBitmap[o * 3 + 2] // B
				);
			}

		}

		Bitmap out = Bitmap.createBitmap(original.getWidth(),
				original.getHeight(), Bitmap.Config.ARGB_8888);

		out.setPixels(source, 0, original.getWidth(), 0, 0,
				original.getWidth(), original.getHeight());

		return out;
	}

	/**
	 * Decodes the image at uri with the largest power-of-two sample size that keeps both sides at
	 * least reqW. The image is opened twice through AppUtils.context, and the method returns null
	 * after printing the trace if opening or reading fails.
	 */
	public static Bitmap decodeSampledUri(Uri uri, int reqW) {
		Bitmap bitmap = null;
		try {

			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = AppUtils.context
					.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}

			int width = options.outWidth;
			int height = options.outHeight;

			int inSampleSize = 1;

			// For 4000x3000 and reqW 800: halving once gives 2000x1500; a second halving would
			// give 750 for the height, which is below 800, so inSampleSize stays 2.
			while (width / 2 >= reqW && height / 2 >= reqW) {
				width /= 2;
				height /= 2;
				inSampleSize *= 2;
			}
			final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = inSampleSize;

			in = AppUtils.context.getContentResolver().openInputStream(uri);
			try {
				bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
			} finally {
				in.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Decodes f with a power-of-two sample size picked when either side exceeds max; errors are
	 * printed and give null.
	 */
	public static Bitmap decodeSampledFile(File f, int max) {
		Bitmap bitmap = null;

		FileInputStream in = null;
		try {
			in = new FileInputStream(f);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, o);

			int scale = 1;
			if (o.outHeight > max || o.outWidth > max) {
				// The exponent is log2(longest side / max), rounded to the nearest whole number.
				// For 3000 and max 1000, log2 3 is about 1.58, which rounds to 2, so scale is 4
				// (750). For 2800, log2 2.8 is about 1.49, which rounds to 1, so scale is 2
				// (1400), larger than max.
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(max
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			// the bounds pass consumed the stream, so open the file again
			in.close();
			in = new FileInputStream(f);

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeStream(in, null, o2);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	public static Bitmap decodeScaledPath(String path, int width, int height) {
		File f = new File(path);
		return decodeScaledFile(f, width, height);
	}

	public static Bitmap decodeScaledFile(File f, int width, int height) {

		Bitmap b = decodeSampledFile(f, width > height ? width
				: height);

		// The sampled decode only reduces memory. This step forces the exact size, and the aspect
		// ratio is not kept. A file that cannot be decoded gives null, as from decodeSampledFile.
		if (b != null) {
			b = Bitmap.createScaledBitmap(b, width, height, true);
		}

		return b;
	}

	/**
	 * Decodes the file sampled down by powers of two until it fits maxW x maxH; the aspect ratio
	 * is kept.
	 */
	public static Bitmap decode(File f, int maxW, int maxH) throws IOException {
		return decodeBounded(Uri.fromFile(f), AppUtils.context, maxW, maxH);
	}

	public static Bitmap decode(Context context, String uri, int maxW, int maxH) throws IOException {
		return decodeBounded(Uri.parse(uri), context, maxW, maxH);
	}

	/**
	 * Unlike the sampled decoders, failures here propagate as IOException, and each stream is
	 * closed in a finally block.
	 */
	private static Bitmap decodeBounded(Uri uri, Context context, int maxW, int maxH) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, o);
		} finally {
			in.close();
		}
		int scale = 1;
		// Doubles scale until both sides fit. For 4000x3000 with a 1000x1000 limit, scale goes 1,
		// 2, 4, giving 1000x750.
		while (o.outWidth / scale > maxW || o.outHeight / scale > maxH) {
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, o2);
		} finally {
			in.close();
		}
	}

	/**
	 * Returns 90, 180 or 270 from the EXIF orientation tag. Otherwise, including for unknown,
	 * normal or mirrored tags and unreadable files, it returns the MediaStore orientation, which
	 * can be -1.
	 */
	static public int getRotation(Context context, Uri imageUri) {
		ExifInterface exif = null;
		try {
			// imageUri.getPath() is read as a file path; an IOException leaves exif null, so only
			// the MediaStore lookup is used.
			exif = new ExifInterface(imageUri.getPath());
		} catch (IOException e) {
		}
		int rotation = 0;
		if (exif != null) {
			// 1 is the default when the tag is missing, which maps to no rotation.
			int orientation = exif.getAttributeInt("Orientation", 1);
			switch (orientation) {
			case -1:
				// Unknown
				rotation = 0;

				break;
			case ExifInterface.ORIENTATION_NORMAL:
				// Normal
				rotation = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			default:
				rotation = 0;
				break;
			}
		}

		// A result of 0 cannot tell "no rotation" from "not found", so the content provider is
		// asked in both cases.
		if (rotation == 0) {
			rotation = queryOrientation(context, imageUri);
		}
		return rotation;
	}

	/**
	 * Returns the ORIENTATION column of the first row returned for imageUri, or -1 if the query
	 * gives no cursor or no rows.
	 */
	public static int queryOrientation(Context context, Uri imageUri) {
		Cursor cursor = context.getContentResolver().query(imageUri,
				new String[] { Images.ImageColumns.ORIENTATION }, null, null,
				null);
		if (cursor == null) {
			return -1;
		}
		// The finally block closes the cursor even when returning from inside the try.
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return -1;
	}

	/**
	 * Returns b clipped to a circle centred on the image, using the same SRC_IN clipping as
	 * toRoundedCorners, with pixels outside the circle transparent.
	 */
	public static Bitmap toCircle(Bitmap b) {
		Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);

		// The radius is half the width only, so for a square input the circle touches all four
		// edges.
		canvas.drawCircle(b.getWidth() / 2,b.getHeight() / 2, b.getWidth() / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(b, rect, rect, paint);

		return out;
	}
}
