/*
 * Presents modes as a looping horizontal pager of four pages (manual, off, night, auto) and
 * applies the page the user taps. The starting mode ordinal arrives through newInstance's
 * arguments and is mapped to a page in setPosition. After that, a page-transform listener keeps
 * mSelected in step with the visible page. A touch listener turns a tap on the pager into a click
 * on the parent view, whose bound handler select either opens ManualSpeedFragment on top or posts
 * a ModeRequest for the chosen mode and closes this screen.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.gigamole.infinitecycleviewpager.OnInfiniteCyclePageTransformListener;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;

import org.greenrobot.eventbus.EventBus;

public class ModeSlideFragment extends LcdFragment {

    /**
     * The page indices below repeat every NUM_ITEMS items of the pager.
     */
    public static final int NUM_ITEMS = 4;
    private static final String SELECTED_MODE = "c";
    private static final int MANUAL_POSITION = 0;
    private static final int OFF_POSITION = 1;
    private static final int NIGHT_POSITION = 2;
    private static final int AUTO_POSITION = 3;
    @BindView(R.id.left)
    ImageView mLeft;
    @BindView(R.id.right)
    ImageView mRight;
    @BindView(R.id.change)
    View mChange;
    @BindView(R.id.parent)
    View mParent;
    @BindView(R.id.pager)
    HorizontalInfiniteCycleViewPager mStatusPager;
    /**
     * Holds the mode ordinal from the arguments until the first page transform replaces it with
     * the visible page index, 0 to 3.
     */
    private int mSelected;
    private Unbinder binder;

    public static ModeSlideFragment newInstance(int currentMode) {
        Bundle args = new Bundle();
        args.putInt(SELECTED_MODE, currentMode);
        ModeSlideFragment fragment = new ModeSlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.mode_slide_layout;
    }

    @Override
    public void getData() {
        // Expects the arguments set by newInstance.
        mSelected = getArguments().getInt(SELECTED_MODE);
        mStatusPager.setAdapter(new ModeAdapter(getChildFragmentManager()));
        setPosition(mSelected);
    }

    private void setPosition(int ModeNumberValue) {
        // An ordinal outside the enum throws here. AUTO, MID and LOW all share the auto page, so
        // opening in LOW shows page 3; any mode not listed stays on page 0.
        ModeRequest.Mode mode = ModeRequest.Mode.values()[ModeNumberValue];
        int position = 0;
        switch (mode) {
            case OFF:
                position = OFF_POSITION;
                break;
            case AUTO:
                position = AUTO_POSITION;
                break;
            case MANUAL:
                position = MANUAL_POSITION;
                break;
            case SILENT:
                position = NIGHT_POSITION;
                break;
            case MID:
                position = AUTO_POSITION;
                break;
            case LOW:
                position = AUTO_POSITION;
                break;
        }
        mStatusPager.setCurrentItem(position);
    }

    @OnClick(R.id.right)
    protected void goToRight() {
        // Moves one item from the current one, so repeated taps step through the repeating pages.
        mStatusPager.setCurrentItem(mStatusPager.getRealItem() + 1);
    }

    @OnClick(R.id.change)
    protected void change() {
        PurifyApp.playTap();
        goBack();
    }

    @OnClick(R.id.left)
    protected void goToLeft() {
        mStatusPager.setCurrentItem(mStatusPager.getRealItem() - 1);
    }

    @OnClick(R.id.parent)
    protected void select() {
        // The manual page opens the speed screen on top without closing this one, so that screen's
        // back button returns here; the other pages apply at once.
        if (mSelected == MANUAL_POSITION) {
            PurifyApp.playTap();
            getFragmentManager().beginTransaction().addToBackStack(ManualSpeedFragment.class.getName()).add(R.id.home_container, new ManualSpeedFragment(), ManualSpeedFragment.class.getName()).commit();
        } else {
            PurifyApp.playAccept();
            ((MainActivity)getActivity()).onChangeSoundLed();
            // The mode sent is looked up in the activity's parentModes list by the selected page
            // index.
            ModeRequest modeRequest = new ModeRequest((( MainActivity)getActivity()).parentModes.get(mSelected).getMode());
            modeRequest.setSq(-1);
            EventBus.getDefault().post(modeRequest);
            goBack();
        }
    }

    @Override
    public void setListeners() {
        mStatusPager.setOnInfiniteCyclePageTransformListener(new OnInfiniteCyclePageTransformListener() {
            @Override
            public void onPreTransform(View page, float position) {

            }

            @Override
            public void onPostTransform(View page, float position) {
                // Maps the pager's item to a page from 0 to 3; for example, item 6 gives 6 % 4 =
                // 2, the night page.
                mSelected = mStatusPager.getRealItem() % NUM_ITEMS;
            }
        });
        mStatusPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                PurifyApp.playSwipe();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
        // Treats a touch that lifts within 10 px of where it went down, on both axes, as a tap on
        // the parent view. It returns false so the pager still receives every event and can swipe.
        mStatusPager.setOnTouchListener(new View.OnTouchListener() {
            private float pointX;
            private float pointY;
            private int tolerance = 10;
            private boolean sameX;
            private boolean sameY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isAdded()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            pointX = event.getX();
                            pointY = event.getY();
                            mParent.setPressed(true);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // The bounds are strict: with a down at x = 100, an up at x = 108
                            // counts as the same spot but x = 110 does not.
                            sameX = pointX + tolerance > event.getX()
                                    && pointX - tolerance < event.getX();
                            sameY = pointY + tolerance > event.getY() && pointY - tolerance < event.getY();

                            // Moving past the tolerance only clears the pressed look; the tap test
                            // on release checks only the up position.
                            if (!sameX || !sameY)
                                mParent.setPressed(false);

                        }
                        break;
                        case MotionEvent.ACTION_UP: {
                            sameX = pointX + tolerance > event.getX()
                                    && pointX - tolerance < event.getX();
                            sameY = pointY + tolerance > event.getY() && pointY - tolerance < event.getY();
                            mParent.setPressed(false);
                            if (sameX && sameY) {
                                // performClick runs the parent's bound click handler, select.
                                mParent.performClick();
                            }
                        }
                        break;
                        case MotionEvent.ACTION_CANCEL:
                            mParent.setPressed(false);
                            break;
                    }
                }
                return false;
            }
        });
    }

    private void goBack() {
        FragmentManager stack = getFragmentManager();
        if (stack != null)
            stack.popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        binder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the pager's child views, then releases the bound fields.
        mStatusPager.removeAllViews();
        binder.unbind();
        super.onDestroyView();
    }

    /**
     * Supplies a fresh SingleModeFragment for each pager item, given its item position and the
     * PARENT index.
     */
    public static class ModeAdapter extends FragmentPagerAdapter {

        public ModeAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Reports 400 items, far more than the four pages; getRealItem results are reduced
            // modulo NUM_ITEMS elsewhere in this class.
            return 400;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt(SingleModeFragment.POSITION, position);
            bundle.putInt(SingleModeFragment.INDEX, SingleModeFragment.PARENT);
            SingleModeFragment frag = new SingleModeFragment();
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public Parcelable saveState() {
            // Returning null saves no page state, so nothing is restored on recreation.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as stale whenever the data set is
            // reported changed, so it recreates them.
            return POSITION_NONE;
        }
    }
}
