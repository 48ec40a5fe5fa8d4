/*
 * Stand-in for com.gigamole.infinitecycleviewpager.OnInfiniteCyclePageTransformListener
 * (InfiniteCycleViewPager, not served by any registry). A plain stand-in written for this
 * project: told before and after each page is transformed while the pager scrolls.
 */
package com.gigamole.infinitecycleviewpager;

import android.view.View;

public interface OnInfiniteCyclePageTransformListener {
    void onPreTransform(View page, float position);

    void onPostTransform(View page, float position);
}
