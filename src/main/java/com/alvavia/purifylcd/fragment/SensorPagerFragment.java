/*
 * Holds a two-page ViewPager whose pages are child fragments, moves it one page per arrow event
 * received on the main thread, and announces its teardown after the base class has dropped its
 * EventBus registration.
 */
package com.alvavia.purifylcd.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.BindView;

import com.alvavia.models.api.events.SensorPageClosed;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.GoLeft;
import com.alvavia.purifylcd.events.GoRight;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sensor pages: page 0 the indoor sensor tiles, page 1 the outside weather. The navigation arrows
 * post GoLeft/GoRight, which move one page. Closing the pages posts SensorPageClosed.
 */
public class SensorPagerFragment extends LcdFragment {

    /**
     * Page count returned by the adapter; valid pages are 0 and 1.
     */
    public static final int NUM_ITEMS = 2;

    @BindView(R.id.pager)
    ViewPager mPager;

    public SensorPagerFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.sensor_pager_layout;
    }

    @Override
    public void getData() {
        // Pages go into the child fragment manager, so they are nested in this fragment rather
        // than in the activity.
        mPager.setAdapter(new SensorAdapter(getChildFragmentManager()));
    }

    @Override
    public void setListeners() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoLeft(GoLeft event) {
        // ViewPager ignores a page outside 0..NUM_ITEMS-1.
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoRight(GoRight event) {
        // From page 1 this asks for page 2, which ViewPager clamps back to 1, so extra taps do
        // nothing.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    @Override
    public void onDestroyView() {
        // Runs first, so this screen is off the EventBus before it posts and does not get its own
        // event.
        super.onDestroyView();
        // The main screen switches its nav icon back to menu.
        EventBus.getDefault().post(new SensorPageClosed());
    }

    public static class SensorAdapter extends FragmentPagerAdapter {

        public SensorAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for a page not created yet; any position but 0 gives the weather page.
            if (position == 0) {
                return new SensorFragment();
            }
            return new ExternalSensorFragment();
        }
    }
}
