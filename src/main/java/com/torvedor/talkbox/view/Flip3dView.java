/*
 * Stacks a circular profile image (front) and a plain image (back) in one frame and switches
 * between them, either at once with showFront/showBack or by a short 3D rotation through flip.
 * Both children are created in setup with their own sizes, centred, with the back one hidden.
 * showingFront records which face is current. animating is true from the start of a rotation until
 * flipListener's end callback or cancelAnimations resets it. imageLoaded is only stored and
 * returned for callers.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pccw.ptt.R;

import unnamed.AppUtils;
import unnamed.FlipAnimationListener;
import unnamed.ResourceIds;
import unnamed.Rotate3dAnimation;

public class Flip3dView extends FrameLayout {

    /**
     * Rotation length in milliseconds for each flip.
     */
    public static final short FLIP_DURATION = 70;
    private static final int DEFAULT_WIDTH = AppUtils.toPixels(64.0F);
    private static final int DEFAULT_HEIGHT = AppUtils.toPixels(64.0F);
    private ProfileImageView frontView;
    private ImageView backView;
    private boolean imageLoaded;
    
    private boolean showingFront = true;
    private boolean animating;
    private Animation.AnimationListener flipListener;

    public Flip3dView(Context context) {
        this(context, null);
    }

    public Flip3dView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Flip3dView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Styled indices 0 to 3 give front width, front height, back width and back height; any
        // missing one falls back to 64dp in pixels.
        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.Flip3dView, defStyle, 0);
        int firstWidth = a.getDimensionPixelSize(0, DEFAULT_WIDTH);
        int firstHeight = a.getDimensionPixelSize(1, DEFAULT_HEIGHT);
        int secondWidth = a.getDimensionPixelSize(2, DEFAULT_WIDTH);
        int secondHeight = a.getDimensionPixelSize(3, DEFAULT_HEIGHT);
        setup(context, firstWidth, firstHeight, secondWidth, secondHeight);
    }

    public Flip3dView(Context context, int firstWidth, int firstHeight,
            int secondWidth, int secondHeight) {
        super(context);
        setup(context, firstWidth, firstHeight, secondWidth, secondHeight);
    }

    public void setup(Context context, int firstWidth, int firstHeight,
            int secondWidth, int secondHeight) {
    	frontView = new ProfileImageView(context);
    	backView = new ImageView(context);
        LayoutParams params = new LayoutParams(firstWidth, firstHeight);
        params.gravity = Gravity.CENTER;
        frontView.setLayoutParams(params);
        addView(frontView);

        // A new params object is needed because the front view already holds the first one.
        params = new LayoutParams(secondWidth, secondHeight);
        params.gravity = Gravity.CENTER;
        backView.setLayoutParams(params);
        addView(backView);
        
        frontView.setImageResource(R.drawable.default_profile);
        backView.setImageResource(R.drawable.btn_stop);
        backView.setVisibility(View.GONE);

        // Only clears animating; it is handed to FlipAnimationListener in animateRotation together
        // with both views.
        flipListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    public void showFront() {
    	frontView.setVisibility(View.VISIBLE);
    	backView.setVisibility(View.GONE);
    	frontView.requestFocus();
    	frontView.bringToFront();
        showingFront = true;
    }
    
    public void showBack() {
    	frontView.setVisibility(View.GONE);
    	backView.setVisibility(View.VISIBLE);
    	backView.requestFocus();
    	backView.bringToFront();
        showingFront = false;
    }
    
    public ProfileImageView getFrontView() {
    	return frontView;
    }
    
    public ImageView getBackView() {
    	return backView;
    }
    
    public boolean isAnimating() {
        return animating;
    }

    public boolean isImageLoaded() {
    	return imageLoaded;
    }
    
    /**
     * Stops any running rotation on both faces and clears animating at once, without waiting for
     * an end callback.
     */
    public void cancelAnimations() {
    	frontView.clearAnimation();
    	backView.clearAnimation();
        animating = false;
    }
    
    public void setImageLoaded(boolean isImageLoaded) {
        imageLoaded = isImageLoaded;
    }
    
    /**
     * animateRotation runs before showingFront is toggled, so it still sees the old face: from the
     * front it rotates the front view from 0 to 90 degrees, and from the back it rotates the back
     * view from 0 to -90.
     */
    public void flip() {
        // If we're not showing the front to start, we should be showing it by the end
        if (showingFront) {
            animateRotation(0, 90);
            showingFront = !showingFront;
        } else {
            animateRotation(0, -90);
            showingFront = !showingFront;
        }
    }

    public void setFrontImageResource(int id) {
    	frontView.setImageResource(id);
    }
    
    public void setBackImageResource(int id) {
    	backView.setImageResource(id);
    }
    
    public void setFrontImageBitmap(Bitmap bitmap) {
    	frontView.setImageBitmap(bitmap);
    }
    
    public void setBackImageBitmap(Bitmap bitmap) {
    	backView.setImageBitmap(bitmap);
    }
    
    public boolean isShowingFront() {
    	return showingFront;
    }
    
    private void animateRotation(float from, float to) {
        animating = true;
        // The pivot is the centre of the front view even when the back view is the one rotating;
        // before layout both sizes are 0, which puts the pivot at 0,0.
        float centerX = frontView.getWidth() / 2.0f;
        float centerY = frontView.getHeight() / 2.0f;
        Rotate3dAnimation rotation = new Rotate3dAnimation(from, to,
                centerX, centerY);
        rotation.setDuration(FLIP_DURATION);
        rotation.setInterpolator(new AccelerateInterpolator());
        // Receives the face that is showing when the rotation starts.
        rotation.setAnimationListener(new FlipAnimationListener(showingFront,
        		frontView, backView, flipListener));
        if (showingFront) {
        	frontView.startAnimation(rotation);
        } else {
        	backView.startAnimation(rotation);
        }
    }
}
