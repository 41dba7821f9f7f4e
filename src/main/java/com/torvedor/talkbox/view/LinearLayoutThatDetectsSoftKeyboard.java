/*
 * Reports on each measure pass how far the height offered to this layout falls short of the screen
 * height below the status bar, a gap that grows when the soft keyboard takes space.
 */
package com.torvedor.talkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
	  public interface OnSoftKeyboardListener{
	    public abstract void onSoftKeyboardChanged(boolean hidden, int buttonHeigth);
	  }

	  private OnSoftKeyboardListener listener;

	  public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public void setListener(OnSoftKeyboardListener listener){
	    this.listener = listener;
	  }

	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
	    // The context must be an Activity, or this cast throws.
	    final Activity activity = (Activity)getContext();
	    final Rect rect = new Rect();
	    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	    final int statusBarHeight = rect.top;
	    final int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
	    final int diff = (screenHeight - statusBarHeight) - proposedheight;
	    if (listener != null) {
	      // The first argument is true when the gap exceeds 128 pixels; for example, screen 1920,
	      // status bar top 75 and proposed 1000 give 845, so it is true.
	      listener.onSoftKeyboardChanged(diff > 128, diff);
	    }
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  }
}
