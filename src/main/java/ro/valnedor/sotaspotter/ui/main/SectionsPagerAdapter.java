/*
 * Supplies the two tabs of a pager: a spot list at position 0 and an alert list at any other
 * position, with titles taken from string resources. Each fragment is created on its first request
 * and the same instance is returned afterwards.
 */
package ro.valnedor.sotaspotter.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ro.valnedor.sotaspotter.AlertListFragment;
import ro.valnedor.sotaspotter.R;
import ro.valnedor.sotaspotter.SpotListFragment;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

  /**
   * getPageTitle indexes this array by position, so its order and length must match getItem and
   * getCount.
   */
  private static final int[] TAB_TITLES = new int[]{R.string.tab_text_spots, R.string.tab_text_alerts};
  private final Context mContext;
  private SpotListFragment spotListFragment;
  private AlertListFragment alertListFragment;

  public SectionsPagerAdapter(Context context, FragmentManager fm) {
    // With this behavior only the page on screen is resumed, and any other created fragment stays
    // at most started.
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    mContext = context;
  }

  @Override
  public Fragment getItem(int position) {
    if (position == 0) {
      if (spotListFragment == null) {
        spotListFragment = new SpotListFragment();
      }

      return (spotListFragment);
    } else {
      if (alertListFragment == null) {
        alertListFragment = new AlertListFragment();
      }

      return (alertListFragment);
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return mContext.getResources().getString(TAB_TITLES[position]);
  }

  @Override
  public int getCount() {
    // Show 2 total pages.
    return 2;
  }
}
