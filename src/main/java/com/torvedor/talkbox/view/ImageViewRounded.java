package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.BitmapUtils;

public class ImageViewRounded extends ImageView{
	public ImageViewRounded(Context context) {
		super(context);
	}
	
	public ImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
 		super(context, attrs, defStyle);
	}
 	
 	@Override
 	protected void onDraw(Canvas canvas){
 		// Get bitmap of imageview and its width & height
 	 	BitmapDrawable drawable = (BitmapDrawable) getDrawable();
 	 	if(drawable == null)
 	 		return;
 		// Nothing is drawn until the view has a non-zero size, which avoids creating a 0x0 scaled
 		// bitmap.
 		if((getWidth() == 0) || (getHeight() == 0))
 	 		return;
 		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        // If real bitmap w/h is different from w/h of the ImageView (physical), then scale
        if((width != bitmap.getWidth() || height != bitmap.getHeight())){
        	Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        	// A new rounded bitmap is created on every draw; the view's own drawable and padding
        	// are bypassed.
        	canvas.drawBitmap(BitmapUtils.toRoundedCorners(scaledBitmap, 20), 0, 0, null);    // Draw a scaled and rounded bitmap
        }else{
        	// When the real bitmap is exactly the same as physical imageview
        	canvas.drawBitmap(BitmapUtils.toRoundedCorners(bitmap, 20), 0, 0, null);    // Draw a normal rounded bitmap
        } 
 	}
 	
}
