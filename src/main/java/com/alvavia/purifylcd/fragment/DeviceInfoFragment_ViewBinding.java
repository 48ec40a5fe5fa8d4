/*
 * Looks up the recycler view and the parent view in the inflated layout, stores them in the
 * fragment's fields, and clears them again on unbind; setup fails with an exception if either id
 * is missing.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.recycleview.VerticalRecycleView;

public class DeviceInfoFragment_ViewBinding implements Unbinder {
  private DeviceInfoFragment target;

  @UiThread
  public DeviceInfoFragment_ViewBinding(DeviceInfoFragment target, View source) {
    this.target = target;

    // Throws if the view with this id is absent or is not a VerticalRecycleView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", VerticalRecycleView.class);
    // Kept as a plain View; no cast is applied.
    target.mParent = Utils.findRequiredView(source, R.id.parent, "field 'mParent'");
  }

  @Override
  @CallSuper
  public void unbind() {
    DeviceInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mParent = null;
  }
}
