/*
 * Finds the tile's name, value and extension texts, its quality dots and its row of values under
 * source, and writes them into SensorItemView's fields. unbind() nulls those fields and marks the
 * binding cleared.
 */
package com.alvavia.purifylcd.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

/**
 * Binds the tile's views. SensorItemView unbinds on detach and catches a second unbind.
 */
public class SensorItemView_ViewBinding implements Unbinder {
  private SensorItemView target;

  @UiThread
  public SensorItemView_ViewBinding(SensorItemView target) {
    // This constructor uses the tile itself as the search root.
    this(target, target);
  }

  @UiThread
  public SensorItemView_ViewBinding(SensorItemView target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the id is missing or the view has
    // another type, so the layout must contain all five views.
    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", TextView.class);
    target.mValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValue'", TextView.class);
    target.mDots = Utils.findRequiredViewAsType(source, R.id.dots, "field 'mDots'", CircleQualityView.class);
    target.mExtension = Utils.findRequiredViewAsType(source, R.id.extension, "field 'mExtension'", TextView.class);
    target.mValues = Utils.findRequiredViewAsType(source, R.id.values, "field 'mValues'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SensorItemView target = this.target;
    // A cleared binding throws here instead of nulling the fields a second time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mName = null;
    target.mValue = null;
    target.mDots = null;
    target.mExtension = null;
    target.mValues = null;
  }
}
