/*
 * Stand-in for com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager
 * (InfiniteCycleViewPager, not served by any registry). A plain stand-in written for this
 * project: a support ViewPager whose item index wraps around the adapter's count, so stepping
 * left from the first page lands on the last one and right from the last on the first.
 */
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalInfiniteCycleViewPager extends ViewPager {
    private OnInfiniteCyclePageTransformListener mTransformListener;

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The adapter position of the current page, within 0..count-1. */
    public int getRealItem() {
        int count = count();
        return count > 0 ? getCurrentItem() % count : getCurrentItem();
    }

    /** Wraps item into 0..count-1; a wrap jumps without the long scroll across every page. */
    @Override
    public void setCurrentItem(int item) {
        int count = count();
        int real = count > 0 ? ((item % count) + count) % count : item;
        if (real == item) {
            super.setCurrentItem(item);
        } else {
            super.setCurrentItem(real, false);
        }
    }

    public void setOnInfiniteCyclePageTransformListener(OnInfiniteCyclePageTransformListener listener) {
        mTransformListener = listener;
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (mTransformListener != null) {
                    mTransformListener.onPreTransform(page, position);
                    mTransformListener.onPostTransform(page, position);
                }
            }
        });
    }

    private int count() {
        PagerAdapter adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }
}
