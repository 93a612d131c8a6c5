/*
 * Pairs a fragment list with a title list for a ViewPager; the array constructor wraps the titles
 * with Arrays.asList and hands them to the list constructor. Both lists are kept as given.
 * getPageTitle indexes titles by position, so titles needs at least as many entries as fragments.
 */
package app.lock.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * One page per fragment, titled by the title at the same index (TabLayout shows the titles).
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<String> titles;

    public TabPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> fragments) {
        this(fm, fragments, Arrays.asList(titles));
    }

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count follows the fragment list alone.
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
