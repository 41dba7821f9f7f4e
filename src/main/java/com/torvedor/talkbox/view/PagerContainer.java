/*
 * Wraps its first child, a ViewPager, and takes every touch on the whole frame. Each event is
 * first checked against page rectangles laid out around the frame's centre. A quick, short tap on
 * a page goes to OnPageClickListener and is consumed; any other event is shifted and passed to the
 * pager. Children are drawn unclipped, and the frame redraws on every pager scroll.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.AppUtils;

/**
 * A {@link FrameLayout} hosting a {@link ViewPager} as its first child,
 * forwarding touches to it and reporting quick taps on pages.
 *
 * @see ViewPager
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
	/**
	 * True while the pager is dragging or settling, set from onPageScrollStateChanged.
	 */
	boolean scrolling = false;

    private ViewPager viewPager;

    private Point center = new Point();
    private Point touchOffset = new Point();

    /**
     * The furthest a finger may move on the x axis, 5dp in pixels, for a release to still count as
     * a tap.
     */
    private static final int touchSlop = AppUtils.toPixels(5.0F);
    private long downTime;
    private float downX;
    private OnPageClickListener listener;

    public PagerContainer(Context context) {
        super(context);
        setup();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
    	super(context, attrs);
        setup();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
    	setClipChildren(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onFinishInflate() {
        // Any failure, such as a missing child or one that is not a ViewPager, is reported as
        // IllegalStateException.
        try {
            viewPager = (ViewPager) getChildAt(0);
            viewPager.setOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        center.x = w / 2;
        center.y = h / 2;
    }
    
    public void setPagerContainerListener(OnPageClickListener l) {
    	listener = l;
    }
    
    class PageBounds {
    	private int index;
    	private float left, right;
    	
    	public PageBounds(int index, float left, float right) {
    		this.index = index;
    		this.left = left;
    		this.right = right;
    	}
    	
    	public int getIndex() {
    		return index;
    	}
    	
    	public boolean contains(float val) {
    		return val >= left && val <= right;
    	}
    }
    
    private boolean hasMovedBeyondSlop(float x) {
    	return Math.abs(x - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// The adapter must be set before touches arrive, because its count is read here.
    	int pageW = viewPager.getWidth();
    	int currItem = viewPager.getCurrentItem();
    	int pageCount = viewPager.getAdapter().getCount();
    	PageBounds pageBounds[] = new PageBounds[pageCount];
    	
    	// Pages sit side by side around the current one, which is centred on the frame; for
    	// example, centre x 200, page width 300 and current item 2 give page 2 from 50 to 350,
    	// page 1 from -250 to 50 and page 3 from 350 to 650. A point on a shared edge matches the
    	// lower index, because the search below runs upward.
    	for (int i = 0; i < pageCount; i++) {
    		if (i < currItem) {
    			float l, r;
    			l = (center.x - pageW / 2) - ((currItem - i) * pageW);
    			r = l + pageW;
    			pageBounds[i] = new PageBounds(i, l, r);
    		} else if (i == currItem) {
    			float l, r;
    			l = center.x - pageW / 2;
    			r = l + pageW;
    			pageBounds[i] = new PageBounds(i, l, r);
    		} else {
    			float l, r;
    			l = (center.x + pageW / 2) + ((i - currItem - 1) * pageW);
    			r = l + pageW;
    			pageBounds[i] = new PageBounds(i, l, r);
    		}
    	}

    	switch (ev.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		downTime = System.currentTimeMillis();
    		downX = ev.getX();
    		break;
    	case MotionEvent.ACTION_UP:
    		// A tap is a release within 200 ms of the down event and no more than touchSlop from
    		// its x; it is not forwarded to the pager.
    		if (System.currentTimeMillis() - downTime < 200L) {
    			for (int i = 0; i < pageBounds.length; i++) {
    				if (pageBounds[i].contains(ev.getX()) && !hasMovedBeyondSlop(ev.getX())) {
    					if (listener != null) {
    						listener.onPageClicked(pageBounds[i].getIndex());
    					}
    					return true;
    				}
    			}
    		}
    	}

    	switch(ev.getAction()){
    	case MotionEvent.ACTION_DOWN:
    		touchOffset.x = (int) ev.getX();
    		touchOffset.y = (int) ev.getY();
    		break;
    	}

		// Moves the event by the gap between the frame centre and the down point, so the down
		// event lands on the centre and later moves keep their offset from it.
		ev.offsetLocation(center.x - touchOffset.x, center.y - touchOffset.y);
        return viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    	scrolling = (state != ViewPager.SCROLL_STATE_IDLE);
    }
    
    public interface OnPageClickListener {
    	public void onPageClicked(int index);
    }
}
