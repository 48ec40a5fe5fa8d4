/*
 * Links SensorFragment's mAllSensors field to the all_sensors view of the inflated layout, and
 * clears that link again on unbind.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class SensorFragment_ViewBinding implements Unbinder {
  private SensorFragment target;

  @UiThread
  public SensorFragment_ViewBinding(SensorFragment target, View source) {
    this.target = target;

    // Throws if the layout lacks all_sensors or if that view is not a LinearLayout.
    target.mAllSensors = Utils.findRequiredViewAsType(source, R.id.all_sensors, "field 'mAllSensors'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SensorFragment target = this.target;
    // A second unbind throws, since the first call cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAllSensors = null;
  }
}
