/*
 * Supplies the three pages of a ViewPager: position 0 builds a recents fragment, 1 a groups
 * fragment and any other position a contacts fragment, with getCount fixing the count at 3.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torvedor.talkbox.ContactsFragment;
import com.torvedor.talkbox.GroupsFragment;
import com.torvedor.talkbox.RecentsFragment;

/**
 * The channel picker's pages, in the order of PagerActivity's titles: Recents, Groups, Contacts.
 */
public class PagerFragmentAdapter extends FragmentPagerAdapter {

    public PagerFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case 0:
            return RecentsFragment.newInstance();
        case 1:
            return GroupsFragment.newInstance();
        // With getCount at 3, only position 2 reaches this case.
        default:
            return ContactsFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
