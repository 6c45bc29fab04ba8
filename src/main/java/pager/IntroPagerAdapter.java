package pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Vector;

/**
 * Pages a fixed list of fragments. Only the current page is resumed, so a page that is left gets
 * its onPause.
 */
public final class IntroPagerAdapter extends FragmentPagerAdapter {
    public final Vector fragments;

    public IntroPagerAdapter(FragmentManager fragmentManager, Vector fragments) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
