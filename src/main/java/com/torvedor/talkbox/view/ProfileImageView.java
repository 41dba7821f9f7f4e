package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import unnamed.AppUtils;
import unnamed.BitmapUtils;

/**
 * Draws the first bitmap scaled to the layout size, shown as a circle when BitmapUtils.toCircle
 * succeeds.
 */
public class ProfileImageView extends ImageView {
	private int drawWidth;
	private int drawHeight;
	private Drawable[] drawables;
	
	/**
	 * The scale matrix for drawing the bitmap.
	 */
	private Matrix matrix;

	/**
	 * Paint for the bitmaps
	 */
	private Paint paint;
	private static final int DEFAULT_COLOR = Color.rgb(120, 120, 120);
	private Bitmap bitmaps[];
	
	public ProfileImageView(Context context) {
		super(context);
		init(context);
	}
	
	public ProfileImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void clearBitmaps(){
		int length = bitmaps.length;
		
		for(int i = 0; i < length; i++)
			bitmaps[i] = null;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm){
		if (bm != null) {
			Bitmap circlePic = BitmapUtils.toCircle(bm);
			if (circlePic != null) {
				bitmaps[0] = circlePic;
			} else {
				bitmaps[0] = bm;
			}
		}else{
			// A null bitmap falls back to the default avatar for the current language; if that
			// cannot be made circular, the slot becomes null and onDraw will throw.
			Bitmap circlePic = BitmapUtils.toCircle(AppUtils.talkBoxApplication.getAvatarCache().getDefaultBitmap());
			if (circlePic != null) {
				bitmaps[0] = circlePic;
			} else {
				bitmaps[0] = bm;
			}
		}
		
		destroyDrawingCache();
		invalidate();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable){
		super.setImageDrawable(drawable);
		
		// The bitmaps check matters because the superclass constructor can call this before init
		// has run.
		if((drawable != null) && (bitmaps != null) && (drawable instanceof BitmapDrawable)){
			Bitmap circlePic = BitmapUtils.toCircle(((BitmapDrawable) drawable).getBitmap());
			if (circlePic != null) {
				bitmaps[0] = circlePic;
			} else {
				bitmaps[0] = ((BitmapDrawable) drawable).getBitmap();
			}

			destroyDrawingCache();
			invalidate();
		}
	}
	
	public Drawable[] getDrawables(){
		return drawables;
	}

	/**
	 * Initializes the view.
	 */
	protected void init(Context context) {
		// Software layers are only available above API level 10.
		if(AppUtils.getSdkVersion() > 10){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		matrix = new Matrix();

		context.getResources();
		
		/** Initialize the paint */
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setColorFilter(null);
		setDrawingCacheEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
		bitmaps = new Bitmap[1];
    	// The slot always starts filled, so onDraw has something to draw before any image is set.
    	bitmaps[0] = AppUtils.talkBoxApplication.getAvatarCache().getDefaultBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		matrix.reset();
		drawWidth = getLayoutParams().width;
		drawHeight = getLayoutParams().height;
		// Layout params must hold exact pixel sizes; MATCH_PARENT or WRAP_CONTENT are negative and
		// would flip or collapse the scale.
		matrix.setScale(((float) drawWidth)/ bitmaps[0].getWidth(), ((float) drawHeight)/ bitmaps[0].getHeight());
		canvas.drawBitmap(bitmaps[0], matrix, paint);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		super.verifyDrawable(who);
		
		// Returning true for any drawable lets any drawable trigger invalidation of this view.
		return true;
	}
	
	
	
	/**
	 * Repaint the given color argb bitmap, taking the alpha channel from the
	 * red channel of the given alpha bitmap
     * @param colorBitmap input color bitmap without alpha channel
     * @param alphaBitmap input alpha bitmap
     * @return new bitmap based on the given colorBitmap and alphaBitmap
     */
    public static Bitmap combineAlpha(Bitmap colorBitmap, Bitmap alphaBitmap) {
    	int w = colorBitmap.getWidth();  
    	int h = colorBitmap.getHeight();  
    	
        if(w != alphaBitmap.getWidth() || h != alphaBitmap.getHeight()) {
            throw new IllegalStateException("image size mismatch!");
        }
        
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // go through each row
        int[] rgbData = new int[w];
        int[] alphaData = new int[w];
        for(int y=0; y<h; y++) {
        	// get one row of pixels from each bitmap
        	colorBitmap.getPixels(rgbData, 0, w, 0, y, w, 1);
        	alphaBitmap.getPixels(alphaData, 0, w, 0, y, w, 1);

        	// use the red channel of the alpha bitmap as the alpha of the ARGB samples
        	for(int x=0; x<w; x++) {
        		// The shift moves the alpha pixel's red byte into the top byte. For example, alpha
        		// pixel 0xFF80xxxx becomes alpha 0x80.
        		rgbData[x] = (rgbData[x]&0x00FFFFFF) | ((alphaData[x]<<8)&0xFF000000);
        	}

        	// write out the row of ARGB data
        	out.setPixels(rgbData, 0, w, 0, y, w, 1);
        }
        
        return out;  
    }
}
