/*
 * Binds ManualSpeedFragment's five view fields to their ids in the inflated layout and clears them
 * again on unbind; click handling is left to the fragment's setListeners.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class ManualSpeedFragment_ViewBinding implements Unbinder {
  private ManualSpeedFragment target;

  @UiThread
  public ManualSpeedFragment_ViewBinding(ManualSpeedFragment target, View source) {
    this.target = target;

    // Any missing or mistyped view throws here with an exception naming the field.
    target.mSeekBar = Utils.findRequiredViewAsType(source, R.id.line, "field 'mSeekBar'", SeekBar.class);
    target.mPercent = Utils.findRequiredViewAsType(source, R.id.percent, "field 'mPercent'", TextView.class);
    target.mChange = Utils.findRequiredView(source, R.id.select, "field 'mChange'");
    target.mBack = Utils.findRequiredView(source, R.id.back, "field 'mBack'");
    target.mParent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'mParent'", FrameLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    ManualSpeedFragment target = this.target;
    // A second unbind throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSeekBar = null;
    target.mPercent = null;
    target.mChange = null;
    target.mBack = null;
    target.mParent = null;
  }
}
