package unnamed;

import android.support.v4.view.ViewPager;

/**
 * A page indicator bound to a ViewPager; it takes the pager's page events and forwards them.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager viewPager);

    void setViewPager(ViewPager viewPager, int initialPosition);

    void setCurrentItem(int item);

    /**
     * The indicator takes the pager's events itself and forwards them to this listener.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
