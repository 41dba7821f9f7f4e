package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that pins the adapter-defined header to the top of the screen.
 */
public class PinnedHeaderListView extends ListView {
    private View pinnedHeader;
    private PinnedHeaderAdapter adapter;
    private int headerWidth;
    private int headerHeight;
    private boolean pinnedVisible;

    private static final int MAX_ALPHA = 255;

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    /**
     * Set header view to be pinned at the top section.
     *
     * @param view The header view to be pinned.
     */
    public void setPinnedHeaderView(View view) {
        pinnedHeader = view;
        if (pinnedHeader != null) {
            // A fading edge would draw over the pinned header, so it is turned off.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * Return the pinned header view.
     *
     * @return The pinned header view, null if not set.
     */
    public View getPinnedHeaderView() {
        return pinnedHeader;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must implement PinnedHeaderAdapter, or this cast throws; a null adapter also
        // fails later in updatePinnedHeader.
        this.adapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (pinnedHeader != null) {
            // The header is not a real child, so it is measured and laid out by hand here.
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            headerWidth = pinnedHeader.getMeasuredWidth();
            headerHeight = pinnedHeader.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (pinnedHeader != null) {
            pinnedHeader.layout(0, 0, headerWidth, headerHeight);
            // The header is refreshed on each layout; scroll callbacks must also call
            // updatePinnedHeader to keep it moving.
            updatePinnedHeader(getFirstVisiblePosition());
        }
    }

    /**
     * Positions and configures the pinned header according to the adapter's
     * state for the first visible item.
     *
     * @param firstVisibleItem The first visible item in the list.
     */
    public void updatePinnedHeader(int firstVisibleItem) {
        if (pinnedHeader != null) {
            int state = adapter.getPinnedHeaderState(firstVisibleItem);

            switch (state) {
                case PinnedHeaderAdapter.STATE_HIDDEN:
                    pinnedVisible = false;
                    break;
                case PinnedHeaderAdapter.STATE_VISIBLE:
                    adapter.configurePinnedHeader(pinnedHeader, firstVisibleItem, MAX_ALPHA);
                    if (pinnedHeader.getTop() != 0) {
                        pinnedHeader.layout(0, 0, headerWidth, headerHeight);
                    }
                    pinnedVisible = true;
                    break;
                case PinnedHeaderAdapter.STATE_FADING:
                    View firstView = getChildAt(0);
                    if (firstView != null) {
                        int firstBottom = firstView.getBottom();
                        int firstHeight = firstView.getHeight();
                        int header = pinnedHeader.getHeight();
                        int y = 0;
                        int alpha = MAX_ALPHA;
                        // As the first row's bottom rises above the header height, the header
                        // slides up and fades out. For example, header 40 and bottom 10 give y =
                        // -30 and alpha 255*10/40 = 63.
                        if (firstBottom < header && header > 0) {
                            y = firstBottom - header;
                            alpha = MAX_ALPHA * (header + y) / header;
                        }
                        adapter.configurePinnedHeader(pinnedHeader, firstVisibleItem, alpha);
                        if (pinnedHeader.getTop() != y) {
                            pinnedHeader.layout(0, y, headerWidth, headerHeight + y);
                        }
                        // If there are no children, the visibility set by the previous call is
                        // kept.
                        pinnedVisible = true;
                    }
                    break;
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedVisible) {
            // The header is drawn last so it sits above the list rows.
            drawChild(canvas, pinnedHeader, getDrawingTime());
        }
    }

    /**
     * Pinned header adapter interface.
     */
    public interface PinnedHeaderAdapter {
        /**
         * State when the pinned header view is not displayed.
         */
        public static final int STATE_HIDDEN = 0;

        /**
         * State when the pinned header view is displayed.
         */
        public static final int STATE_VISIBLE = 1;

        /**
         * State when the pinned header view is fading in or out.
         */
        public static final int STATE_FADING = 2;

        /**
         * Get the state of the header at the specified position.  Must return one
         * of {@link #STATE_HIDDEN}, {@link #STATE_FADING}, or {@link #STATE_VISIBLE}.
         *
         * @param firstVisibleItem The currently-visible view
         * @return The new state for the pinned header view
         */
        public int getPinnedHeaderState(int firstVisibleItem);

        /**
         * Configure the pinned header view based on the first visible item.
         *
         * @param header The already-inflated header view
         * @param firstVisibleItem Position of the first visible item in the list
         * @param alpha The alpha to apply to the header.  Values range from 0 to 255
         */
        public void configurePinnedHeader(View header, int firstVisibleItem, int alpha);
    }
}
