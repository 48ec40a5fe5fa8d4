/*
 * Fills the three TextView fields of MainSensorScreenSaver by finding their ids under a source
 * view, and sets them back to null on unbind.
 */
package com.alvavia.purifylcd.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class MainSensorScreenSaver_ViewBinding implements Unbinder {
  private MainSensorScreenSaver target;

  @UiThread
  public MainSensorScreenSaver_ViewBinding(MainSensorScreenSaver target) {
    // The target itself is used as the root view to search.
    this(target, target);
  }

  @UiThread
  public MainSensorScreenSaver_ViewBinding(MainSensorScreenSaver target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a TextView; the quoted field name appears in
    // that error.
    target.mMainLabel = Utils.findRequiredViewAsType(source, R.id.main_label, "field 'mMainLabel'", TextView.class);
    target.mSubLabel = Utils.findRequiredViewAsType(source, R.id.sub_label, "field 'mSubLabel'", TextView.class);
    target.mValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValue'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    MainSensorScreenSaver target = this.target;
    // The first unbind sets target to null, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainLabel = null;
    target.mSubLabel = null;
    target.mValue = null;
  }
}
