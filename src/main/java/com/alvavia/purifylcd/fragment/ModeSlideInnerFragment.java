/*
 * Shows a swipeable, endlessly cycling carousel of four modes and lets the user confirm one; it
 * opens at the mode whose enum index arrives in the fragment arguments. getData installs the
 * adapter and scrolls to the starting page, while setListeners wires the carousel, the arrow
 * images and the buttons. Both read the carousel's real item modulo NUM_ITEMS to find the current
 * mode. Confirming builds a ModeRequest from the activity's mode list, posts it on two event buses
 * and pops two back-stack entries, while tapping the parent view pops one.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.gigamole.infinitecycleviewpager.OnInfiniteCyclePageTransformListener;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.sound.SoundOnClickListener;

import org.greenrobot.eventbus.EventBus;

public class ModeSlideInnerFragment extends LcdFragment {

    /**
     * Number of distinct mode pages; real pager positions are folded back into 0..3 with modulo
     * this value.
     */
    public static final int NUM_ITEMS = 4;
    @BindView(R.id.pager)
    HorizontalInfiniteCycleViewPager mStatusPager;
    @BindView(R.id.left)
    ImageView mLeft;
    @BindView(R.id.right)
    ImageView mRight;
    @BindView(R.id.change)
    TextView mChange;
    @BindView(R.id.parent)
    View mParent;
    @BindView(R.id.auto)
    TextView mAuto;
    /**
     * Index 0..3 of the mode under the carousel, refreshed after every page transform.
     */
    private int mSelected;
    private static final String SELECTED_MODE = "c";

    public ModeSlideInnerFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.mode_slide_layout;
    }

    @Override
    public void getData() {
        // The arguments bundle must have been set before this runs, or getArguments() returns null
        // and this line throws.
        mSelected = getArguments().getInt(SELECTED_MODE);
        mStatusPager.setAdapter(new ModeAdapter(getChildFragmentManager()));
        setPosition(mSelected);
        setButtonText();
    }

    private void setButtonText() {
        mAuto.setText(getString(R.string.auto));
        mChange.setText(getString(R.string.select));
    }

    /**
     * Maps a Mode enum ordinal to its carousel page. An ordinal outside values() throws
     * ArrayIndexOutOfBoundsException, and a mode not listed below keeps the default page 1; for
     * example MID's ordinal gives page 2.
     */
    private void setPosition(int ModeNumberValue){
        ModeRequest.Mode Mode = ModeRequest.Mode.values()[ModeNumberValue];
        int position = 1;
        switch (Mode){
            case SILENT:
                position=0;
                break;
            case LOW:
                position=1;
                break;
            case MID:
                position=2;
                break;
            case AUTO:
                position=3;
                break;

        }
        mStatusPager.setCurrentItem(position);
    }

    public static class ModeAdapter extends FragmentPagerAdapter {
        public ModeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reports 100 copies of the four pages, 400 positions in all; getItem receives the raw
            // position, and the rest of this class reduces positions with % NUM_ITEMS.
            return 100 * NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundles = new Bundle();
            bundles.putInt(SingleModeFragment.POSITION, position);
            bundles.putInt(SingleModeFragment.INDEX, SingleModeFragment.INNER);
            SingleModeFragment frag = new SingleModeFragment();
            frag.setArguments(bundles);
            return frag;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE marks every existing page as stale on a data-set change, so
            // all pages are rebuilt rather than reused.
            return FragmentPagerAdapter.POSITION_NONE;
        }
    }


    @Override
    public void setListeners() {


        mStatusPager.setOnInfiniteCyclePageTransformListener(new OnInfiniteCyclePageTransformListener() {
            @Override
            public void onPreTransform(final View page, final float position) {

            }

            @Override
            public void onPostTransform(View page, float position) {
                // Example: a real item of 6 gives 6 % 4 = 2, the third mode. The button text is
                // only reset while the fragment is attached, since getString needs a context.
                mSelected = mStatusPager.getRealItem() % NUM_ITEMS;

                if (isAdded()){
                    setButtonText();
                }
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
        mChange.setOnClickListener(new SoundOnClickListener(){
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Picks the mode at the same modulo index from MainActivity.modes, so that list
                // must hold at least NUM_ITEMS entries in carousel order. Sequence number -1 is
                // set before the request is posted sticky on mCashBus, where later subscribers can
                // still receive it, and also on the default bus for current subscribers.
                ModeRequest mode = new ModeRequest(((MainActivity)getActivity()).modes.get(mStatusPager.getRealItem() % NUM_ITEMS).getMode());
                mode.setSq(-1);
                PurifyApp.mCashBus.postSticky(mode);
                EventBus.getDefault().post(mode);
                // Two pops close this selector and the entry beneath it on the back stack.
                goBack();
                goBack();
            }
        });
        mParent.setOnClickListener(new SoundOnClickListener(){
            @Override
            public void onClick(View v) {
                super.onClick(v);
                goBack();
            }
        });
        mRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Steps one page on finger-down rather than on click; returning false leaves the
                // event unconsumed, so the view's other touch handling still runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) onRight();
                return false;
            }
        });
        mLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) onLeft();
                return false;
            }
        });
    }

    public void onRight() {
        // Targets the page after the real item, e.g. 3 becomes 4; onLeft does the same with -1.
        mStatusPager.setCurrentItem(mStatusPager.getRealItem() + 1);
    }

    public void onLeft() {
        mStatusPager.setCurrentItem(mStatusPager.getRealItem() - 1);
    }

    private void goBack(){
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the base class inflate the layout, then binds the annotated view fields to it; the
        // returned unbinder is not kept.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, v);
        return v;
    }
}
