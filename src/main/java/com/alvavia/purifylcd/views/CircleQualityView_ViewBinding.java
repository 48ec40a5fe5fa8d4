/*
 * ButterKnife binding that finds the required ImageView with id dots in source and assigns it to
 * target.mDots; the one-argument constructor uses the view itself as source.
 */
package com.alvavia.purifylcd.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class CircleQualityView_ViewBinding implements Unbinder {
  private CircleQualityView target;

  @UiThread
  public CircleQualityView_ViewBinding(CircleQualityView target) {
    this(target, target);
  }

  @UiThread
  public CircleQualityView_ViewBinding(CircleQualityView target, View source) {
    this.target = target;

    target.mDots = Utils.findRequiredViewAsType(source, R.id.dots, "field 'mDots'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CircleQualityView target = this.target;
    // Calling unbind a second time throws here, because target was already set to null;
    // CircleQualityView.onDetachedFromWindow catches this.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDots = null;
  }
}
