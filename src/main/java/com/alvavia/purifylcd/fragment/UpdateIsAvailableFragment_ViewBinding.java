/*
 * Binds the select, back and container frames of the update-available screen to the fragment's
 * fields, and on unbind sets all three back to null.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class UpdateIsAvailableFragment_ViewBinding implements Unbinder {
  private UpdateIsAvailableFragment target;

  @UiThread
  public UpdateIsAvailableFragment_ViewBinding(UpdateIsAvailableFragment target, View source) {
    this.target = target;

    // All three must be FrameLayouts in the layout; a missing or differently typed view throws and
    // stops the binding at that field.
    target.mSelect = Utils.findRequiredViewAsType(source, R.id.select, "field 'mSelect'", FrameLayout.class);
    target.mBack = Utils.findRequiredViewAsType(source, R.id.back, "field 'mBack'", FrameLayout.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateIsAvailableFragment target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSelect = null;
    target.mBack = null;
    target.mContainer = null;
  }
}
