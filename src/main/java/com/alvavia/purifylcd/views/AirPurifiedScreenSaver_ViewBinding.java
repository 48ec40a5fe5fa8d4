/*
 * Binds the screen saver's value text. The one-argument constructor searches the screen saver view
 * itself, and the two-argument one searches any given root. unbind() nulls the field and the
 * stored target, and calling it twice throws IllegalStateException.
 */
package com.alvavia.purifylcd.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class AirPurifiedScreenSaver_ViewBinding implements Unbinder {
  private AirPurifiedScreenSaver target;

  @UiThread
  public AirPurifiedScreenSaver_ViewBinding(AirPurifiedScreenSaver target) {
    this(target, target);
  }

  @UiThread
  public AirPurifiedScreenSaver_ViewBinding(AirPurifiedScreenSaver target, View source) {
    this.target = target;

    target.mValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValue'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    AirPurifiedScreenSaver target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mValue = null;
  }
}
