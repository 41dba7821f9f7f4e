package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Second half of a Flip3dView flip. When the shown side has turned edge-on, it is hidden and the
 * other side turns in from the opposite edge; the given listener gets that second animation.
 */
public class FlipAnimationListener implements Animation.AnimationListener {
    private final boolean showingFront;
    private final View front;
    private final View back;
    private final Animation.AnimationListener listener;

    public FlipAnimationListener(boolean showingFront, View front, View back,
            Animation.AnimationListener listener) {
        this.showingFront = showingFront;
        this.front = front;
        this.back = back;
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View hidden = showingFront ? front : back;
        View shown = showingFront ? back : front;
        hidden.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
        shown.bringToFront();

        // Starting edge-on at -90 or 90 degrees and ending at 0 leaves the new side facing the
        // viewer. The sign depends on which side was showing, and the pivot is the front view's
        // center.
        Rotate3dAnimation rotation = new Rotate3dAnimation(showingFront ? -90 : 90, 0,
                front.getWidth() / 2.0f, front.getHeight() / 2.0f);
        // Reusing the first half's duration makes both halves equally long.
        rotation.setDuration(animation.getDuration());
        rotation.setInterpolator(new DecelerateInterpolator());
        rotation.setAnimationListener(listener);
        shown.startAnimation(rotation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
