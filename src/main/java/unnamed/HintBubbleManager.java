/*
 * Builds hint bubbles, each a background frame around white centered text, and adds them hidden to
 * a container so they can later be shown or hidden by name. Each manager has an active mode, and
 * showing a bubble or hiding all of them only acts when the caller passes that mode. bubbleShown
 * records whether a bubble was shown since the last hide-all; while it is false, hideAllBubbles
 * does nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Set;

public class HintBubbleManager
{
    private int activeMode;

    private Context context;
    private FrameLayout container;
    private LinkedHashMap<String, View> bubbleViews;
    private boolean bubbleShown = false;
    public final String bubbleTag = "hint_bubble";

    public HintBubbleManager(FrameLayout container, Context context, int mode)
    {
        this.bubbleViews = new LinkedHashMap<String, View>();

        this.container = container;
        this.context = context;
        this.activeMode = mode;
    }

    public void addBubble(String bubbleType, ViewGroup.LayoutParams bubbleLayoutParams, String bubbleName,
            int backgroundResId, int textResId, int textSize, 
            int[] padding, int[] margin, int width, int gravity)
    {
        // Any other bubbleType is ignored without adding anything.
        if (bubbleType.equals(this.bubbleTag))
        {
            FrameLayout bubbleContainer = new FrameLayout(context);
            bubbleContainer.setBackgroundResource(backgroundResId);

            TextView bubbleTextView = new TextView(context);
            bubbleTextView.setText(textResId);
            bubbleTextView.setTextColor(Color.WHITE);
            bubbleTextView.setTextSize(textSize);
            // padding needs at least four entries, in the order left, top, right, bottom.
            bubbleTextView.setPadding(padding[0], padding[1], padding[2], padding[3]);

            bubbleTextView.setLayoutParams(
                new ViewGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                )
            );

            // A width of zero or less keeps the text's wrap-content width.
            if (width > 0)
            {
                bubbleTextView.setWidth(width);
            }

            FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            );
            textViewLayoutParams.gravity = Gravity.CENTER;

            bubbleContainer.addView(bubbleTextView, textViewLayoutParams);
            // Reusing a name replaces the map entry, but the earlier view stays in the container.
            bubbleViews.put(bubbleName, bubbleContainer);

            container.addView(bubbleContainer, bubbleLayoutParams);
            // GONE keeps the bubble out of the layout until showBubble makes it visible.
            bubbleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A name with no bubble makes get return null, and the cast call then throws
     * NullPointerException.
     */
    public void showBubble(String bubbleName, int mode)
    {
        if (mode == activeMode)
        {
            ((View)(bubbleViews.get(bubbleName))).setVisibility(View.VISIBLE);
            bubbleShown = true;
        }
    }

    /**
     * Works in any mode and does not reset bubbleShown.
     */
    public void hideBubble(String bubbleName)
    {
        ((View)(bubbleViews.get(bubbleName))).setVisibility(View.GONE);
    }

    public void hideAllBubbles(int mode)
    {
        if (mode == activeMode && bubbleShown)
        {
            // LinkedHashMap walks the bubbles in the order they were added.
            Set<String> set = bubbleViews.keySet();

            for (String bubbleName : set)
            {
                View bubbleView = bubbleViews.get(bubbleName);
                if (bubbleView != null)
                {
                    bubbleView.setVisibility(View.GONE);
                }
            }

            bubbleShown = false;
        }
    }
}
