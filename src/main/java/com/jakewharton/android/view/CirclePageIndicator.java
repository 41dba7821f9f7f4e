package com.jakewharton.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pccw.ptt.R;

import java.util.ArrayList;

import unnamed.DeviceInfo;
import unnamed.PageIndicator;
import unnamed.ResourceIds;

/**
 * Draws one outlined circle per page of the bound ViewPager and a filled circle at the current
 * page, and passes page change events on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final Paint strokePaint;
    private final Paint unreadPaint;
    private final Paint unreadStrokePaint;
    private final Paint fillPaint;
    
    private float radius;
    private float strokeRadius;
    private float highlightRadius;//半径变大的圆圈
    private boolean centered;
    private boolean snap;
    private boolean unreadIndication;//未读消息的标志，true显示，false不显示

    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageListener;
    private int currentPage;
    private int selectedPage;
    private int pageSize;
    private int positionOffsetPixels;
    private int orientation;
    private int scrollState;
    
    private ArrayList<Integer> unreadPositions;//未读消息的位置集合，这些位置会与其他的圆圈半径不一样

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circlePageIndicatorStyle);
    }

    public CirclePageIndicator(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        final Resources resources = getResources();
        final int dfCircleIndicatorFillColor = resources
                .getColor(R.color.default_circle_indicator_fill_color);
        final int dfCircleIndicatorOrientation = resources
                .getInteger(R.integer.default_circle_indicator_orientation);
        final int dfCircleIndicatorStrokeColor = resources
                .getColor(R.color.default_circle_indicator_stroke_color);
        final float dfCircleIndicatorStrokeWidth = resources
                .getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float dfCircleIndicatorRadius = resources
                .getDimension(R.dimen.default_circle_indicator_radius);
        final boolean dfCircleIndicatorCentered = resources
                .getBoolean(R.bool.default_circle_indicator_centered);
        final boolean dfCircleIndicatorSnap = resources
                .getBoolean(R.bool.default_circle_indicator_snap);

        // The index arguments below must follow the attribute order of
        // ResourceIds.Styleable.CirclePageIndicator; the resource defaults apply when an attribute
        // is unset.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.CirclePageIndicator, defStyle, R.style
                        .Widget_CirclePageIndicator);
        centered = typedArray.getBoolean(0, dfCircleIndicatorCentered);
        orientation = typedArray.getInt(2, dfCircleIndicatorOrientation);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(typedArray.getColor(5, dfCircleIndicatorStrokeColor));
        strokePaint.setStrokeWidth(typedArray.getDimension(6, dfCircleIndicatorStrokeWidth));

        unreadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreadPaint.setStyle(Paint.Style.FILL);
        unreadPaint.setColor(Color.parseColor("#FF8080"));

        unreadStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreadStrokePaint.setStyle(Paint.Style.STROKE);
        unreadStrokePaint.setColor(Color.WHITE);
        unreadStrokePaint.setStrokeWidth(DeviceInfo.toPixels(1.0f));
        
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(typedArray.getColor(1, dfCircleIndicatorFillColor));
        radius = typedArray.getDimension(3, dfCircleIndicatorRadius);
        // Outline circles start at the fill radius; afterwards setRadius changes only the filled
        // circle and setStrokeRadius only the outlines.
        strokeRadius = radius;
        // Unread circles are drawn this much larger than the outlines; setStrokeRadius keeps the
        // same offset.
        highlightRadius = radius + DeviceInfo.toPixels(1.0f);
        
        snap = typedArray.getBoolean(4, dfCircleIndicatorSnap);
        typedArray.recycle();
    }

    /**
     * @return Whether or not the indicators should be centered.
     */
    public boolean isCentered() {
        return centered;
    }

    /**
     * Set whether or not the indicator should be centered.
     *
     * @param centered
     *            Set to {@code true} to center the indicator.
     */
    public void setCentered(final boolean centered) {
        this.centered = centered;
        invalidate();
    }

    /**
     * Retrieve the current fill color.
     *
     * @return An {@code int} value representing the color value.
     */
    public int getFillColor() {
        return fillPaint.getColor();
    }

    /**
     * Set the fill color.
     *
     * @param fillColor
     *            Set the fill color.<br/>
     *            The {@code fillColor} is an {@code int} value representing the
     *            color using the format of {@link Color Color.argb}.<br/>
     *            For example: red would be specified as {@code 0xFFFF0000}.
     */
    public void setFillColor(final int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * Retrieve the orientation.
     *
     * @return {@link #HORIZONTAL} or {@link #VERTICAL}.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Set the orientation.
     *
     * @param orientation
     *            Set the orientation to either {@link #HORIZONTAL} or
     *            {@link #VERTICAL}.
     */
    public void setOrientation(final int orientation) {
        switch (orientation) {
        case HORIZONTAL:
        case VERTICAL:
            this.orientation = orientation;
            // onMeasure swaps axes by orientation, so both the page size and the layout have to be
            // redone.
            updatePageSize();
            requestLayout();
            break;
        default:
            throw new IllegalArgumentException(
                    "Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    /**
     * Retrieve the stroke color.
     *
     * @return An {@code int} value representing the color value.
     */
    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    /**
     * Set the stroke color.
     *
     * @param strokeColor
     *            The {@code strokeColor} argument is an {@code int} value
     *            representing the color using the format of
     *            {@link Color Color.argb}.<br/>
     *            For example: red would be specified as {@code 0xFFFF0000}.
     */
    public void setStrokeColor(final int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    /**
     * Retrieve the stroke width.
     *
     * @return An {@code float} value representing the stroke width in pixel.
     */
    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    /**
     * @param strokeWidthPx
     *            An {@code float} argument value representing the
     *            {@code strokeWidth} pixel number.
     */
    public void setStrokeWidth(final float strokeWidthPx) {
        strokePaint.setStrokeWidth(strokeWidthPx);
        invalidate();
    }
    
    /**
     * This, setStrokeRadius and the unread setters do not invalidate, so their changes show only
     * on the next redraw.
     */
    public void setStrokeStyle(Paint.Style style) {
        strokePaint.setStyle(style);
    }
    
    public void setStrokeRadius(final float strokeRadius) {
        this.strokeRadius = strokeRadius;
        highlightRadius = this.strokeRadius + DeviceInfo.toPixels(1.0f);
    }

    /**
     * @return Get the indicator radius of the circles drawn on the screen in
     *         pixel.
     */
    public float getRadius() {
        return radius;
    }

    /**
     * @param radius
     *            Set an indicator radius of the circles drawn on the screen.
     */
    public void setRadius(final float radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * @return Whether or not the selected indicator snaps to the circles.
     */
    public boolean isSnap() {
        return snap;
    }

    /**
     * @param snap Set whether or not the selected indicator snaps to the
     *            circles.
     */
    public void setSnap(final boolean snap) {
        this.snap = snap;
        invalidate();
    }
    
    public void setUnreadIndication(boolean _unreadIncation) {
    	unreadIndication = _unreadIncation;
    }
    
    /**
     * The list is kept by reference, so later changes to it show on the next draw.
     */
    public void setUnreadPostions(ArrayList<Integer> unreadPositions){
    	this.unreadPositions = unreadPositions;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final boolean isHorizontal = orientation == HORIZONTAL;
        final int widthOrHeight = isHorizontal ? getWidth() : getHeight();
        // Determine useful dimensions for the indicator and the indicator
        // radius.
        final int paddingBeforeLine = isHorizontal ? getPaddingLeft()
                : getPaddingTop();
        final int paddingAfterLine = isHorizontal ? getPaddingRight()
                : getPaddingBottom();
        final int paddingStart = isHorizontal ? getPaddingTop()
                : getPaddingLeft();
        // A ViewPager with an adapter must be bound through setViewPager before the first draw,
        // measure or touch.
        final int pageCount = pager.getAdapter().getCount();
        // Center-to-center pitch: a circle of 2 * radius plus a gap of one radius, the same
        // spacing measureWidth uses.
        final float circleGap = 3 * radius;
        float left = paddingBeforeLine + radius;
        final float top = paddingStart + radius;
        if (centered) {
            // Moves the row so its middle meets the middle of the padded space. Example: width
            // 200, no padding, 5 pages, radius 4: gap 12, left = 4 + 100 - 30 = 74.
            left += (widthOrHeight - paddingBeforeLine - paddingAfterLine) / 2.0f
                    - (pageCount * circleGap / 2.0f);
        }
        // Draw the empty indicators
        if (unreadIndication && unreadPositions != null && unreadPositions.size() > 0) {
        	
        	// Reached only when unread highlighting is on and the list is non-empty; otherwise the
        	// loop below gives every page a plain outline.
        	for (int iLoop = 0; iLoop < pageCount; iLoop++) {
                final float dX = left + (iLoop * circleGap);
                final float cX = isHorizontal ? dX : top;
                final float cY = isHorizontal ? top : dX;
                if (unreadPositions.contains(iLoop)){
                	 // Fill first, then the white ring at the same radius, so the ring stays
                	 // visible on top.
                	 canvas.drawCircle(cX, cY, highlightRadius, unreadPaint);
                	 canvas.drawCircle(cX, cY, highlightRadius, unreadStrokePaint);
                }else{
                	 canvas.drawCircle(cX, cY, strokeRadius, strokePaint);
                }
            }
        }else{
        	for (int iLoop = 0; iLoop < pageCount; iLoop++) {
                final float dX = left + (iLoop * circleGap);
                final float cX = isHorizontal ? dX : top;
                final float cY = isHorizontal ? top : dX;
                canvas.drawCircle(cX, cY, strokeRadius, strokePaint);
            }
        }
        // With snap the dot jumps to the selected page; without it the dot follows the drag by the
        // fraction of a page scrolled. Example: pageSize 720, 360 pixels scrolled, gap 12 adds 6.
        float shiftLength = (snap ? selectedPage : currentPage) * circleGap;
        // pageSize is 0 until the pager has a size, and dividing by it would give an infinite or
        // NaN offset.
        if (!snap && pageSize != 0) {
            shiftLength += positionOffsetPixels * 1.0f / pageSize * circleGap;
        }
        final float cX = isHorizontal ? left + shiftLength : top;
        final float cY = isHorizontal ? top : left + shiftLength;
        // Drawn last so the filled dot covers the outline of its page.
        canvas.drawCircle(cX, cY, radius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int pageCount = pager.getAdapter().getCount();
            // The integer division happens before the float conversion, so a size of 201 gives
            // 100.
            final float halfWidthOrHeight = (orientation == HORIZONTAL ? getWidth()
                    : getHeight()) / 2;
            // Half the row length as onDraw lays it out when centered, ignoring padding; a tap
            // beyond either end steps one page toward that side, never past the first or last
            // page.
            final float indicatorStrip = pageCount * 3 * radius / 2.0f;
            final float touchPosition = (orientation == HORIZONTAL ? ev
                    .getX() : ev.getY());
            if (currentPage > 0 && touchPosition < halfWidthOrHeight
                    - indicatorStrip) {
                setCurrentItem(currentPage - 1);
                return true;
            } else if (currentPage < pageCount - 1 && touchPosition > halfWidthOrHeight
                    + indicatorStrip) {
                setCurrentItem(currentPage + 1);
                return true;
            }
        }
        // Taps on the row itself and all other actions fall through to the default handling.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setViewPager(final ViewPager viewPager) {
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException(
                    "ViewPager does not have adapter instance.");
        }
        pager = viewPager;
        // This replaces any listener already set on the pager; callers who need page events
        // register them on this indicator, which forwards them.
        pager.setOnPageChangeListener(this);
        updatePageSize();
        invalidate();
    }

    /**
     * Pager width or height in pixels for the orientation; it is 0 before the pager is laid out,
     * so it is refreshed on every scroll.
     */
    private void updatePageSize() {
        if (pager != null) {
            pageSize = (orientation == HORIZONTAL ? pager.getWidth()
                    : pager.getHeight());
        }
    }

    @Override
    public void setViewPager(final ViewPager viewPager, final int initialPosition) {
        setViewPager(viewPager);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(final int item) {
        if (pager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        pager.setCurrentItem(item);
        // Set right away so the dot moves even before the pager reports the change.
        currentPage = item;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // Kept so onPageSelected can tell a settled selection from one made mid-scroll.
        scrollState = state;
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset,
            final int positionOffsetPixels) {
        // Without snap these callbacks drive the dot; the page size is refreshed in case the pager
        // was resized.
        currentPage = position;
        this.positionOffsetPixels = positionOffsetPixels;
        updatePageSize();
        invalidate();
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(final int position) {
        // A selection made mid-scroll without snap is left to onPageScrolled; when idle or
        // snapping, both the dot page and the snap target move.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            selectedPage = position;
            invalidate();
        }
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    @Override
    public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    /**
     * In vertical orientation the long axis is the height, so the two measure helpers get swapped
     * specs.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (orientation == HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec),
                    measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec),
                    measureWidth(heightMeasureSpec));
        }
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(final int measureSpec) {
        int result = 0;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Calculate the width according the views count
            final int count = pager.getAdapter().getCount();
            final float preferredWidth = getPaddingLeft()
                    + getPaddingRight() + (count * 2 * radius);
            // Example: 5 pages, radius 4, no padding: 40 + 4 * 4 + 1 = 57 pixels; the extra 1
            // covers truncation of the float total.
            result = (int) (preferredWidth + (count - 1) * radius + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(final int measureSpec) {
        int result = 0;
        final int specMode = MeasureSpec.getMode(measureSpec);
        final int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            // Respect AT_MOST value if that was what is called for by
            // measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Only a SavedState from onSaveInstanceState is expected; any other Parcelable fails this
        // cast.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        // Only currentPage is saved, so the snap target is restored from it too.
        selectedPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        int currentPage;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        private SavedState(final Parcel in) {
            super(in);
            // Read order must match writeToParcel: superclass state first, then currentPage.
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }
}
