/*
 * Fills the error dialog's container, error and sub-error fields from the inflated layout and sets
 * them back to null on unbind, so the fragment holds no views after that call.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class ErrorDialogFragment_ViewBinding implements Unbinder {
  private ErrorDialogFragment target;

  @UiThread
  public ErrorDialogFragment_ViewBinding(ErrorDialogFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has another type, so a layout without
    // all three views fails at once.
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
    target.mError = Utils.findRequiredViewAsType(source, R.id.error, "field 'mError'", TextView.class);
    target.mSubError = Utils.findRequiredViewAsType(source, R.id.subError, "field 'mSubError'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ErrorDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContainer = null;
    target.mError = null;
    target.mSubError = null;
  }
}
