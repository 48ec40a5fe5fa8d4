/*
 * Binds the six clock text views of a WatchFace to their layout ids and clears them again on
 * unbind. Each lookup throws if its id is missing or its view is not a TextView, so the layout
 * must contain all six.
 */
package com.alvavia.purifylcd.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class WatchFace_ViewBinding implements Unbinder {
  private WatchFace target;

  @UiThread
  public WatchFace_ViewBinding(WatchFace target) {
    // Uses the target itself as the view to search.
    this(target, target);
  }

  @UiThread
  public WatchFace_ViewBinding(WatchFace target, View source) {
    this.target = target;

    target.mAm = Utils.findRequiredViewAsType(source, R.id.am, "field 'mAm'", TextView.class);
    target.mTimeBegin =
        Utils.findRequiredViewAsType(source, R.id.time_begin, "field 'mTimeBegin'", TextView.class);
    target.mTimeEnd =
        Utils.findRequiredViewAsType(source, R.id.time_end, "field 'mTimeEnd'", TextView.class);
    target.mDay = Utils.findRequiredViewAsType(source, R.id.day, "field 'mDay'", TextView.class);
    target.mWeek = Utils.findRequiredViewAsType(source, R.id.week, "field 'mWeek'", TextView.class);
    target.mMonth =
        Utils.findRequiredViewAsType(source, R.id.month, "field 'mMonth'", TextView.class);
  }

  @Override @CallSuper public void unbind() {
    WatchFace target = this.target;
    // A second unbind throws, since the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAm = null;
    target.mTimeBegin = null;
    target.mTimeEnd = null;
    target.mDay = null;
    target.mWeek = null;
    target.mMonth = null;
  }
}
