/*
 * Stores the pager view in the fragment's mPager field and nulls it on unbind; the layout must
 * hold a ViewPager with this id or binding throws.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class SensorPagerFragment_ViewBinding implements Unbinder {
  private SensorPagerFragment target;

  @UiThread
  public SensorPagerFragment_ViewBinding(SensorPagerFragment target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SensorPagerFragment target = this.target;
    // Unbinding twice throws instead of clearing the field again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
  }
}
