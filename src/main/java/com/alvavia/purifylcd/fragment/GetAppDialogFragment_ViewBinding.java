/*
 * Holds a fragment's container view: the constructor looks it up in the source view and assigns
 * the field, and unbind clears the field and the stored target.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class GetAppDialogFragment_ViewBinding implements Unbinder {
  private GetAppDialogFragment target;

  @UiThread
  public GetAppDialogFragment_ViewBinding(GetAppDialogFragment target, View source) {
    this.target = target;

    // Finds the required view with the container id in source, checked as a FrameLayout.
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GetAppDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind call throw at the check above.
    this.target = null;

    target.mContainer = null;
  }
}
