/*
 * ButterKnife binding for ExternalSensorFragment. The constructor finds the temp, humid, title and
 * weather views under the given root and assigns them to the fragment's fields, and unbind sets
 * those four fields back to null. Each lookup throws if its view is missing or has another type,
 * and unbind throws if the bindings were already cleared.
 */
package com.alvavia.purifylcd.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class ExternalSensorFragment_ViewBinding implements Unbinder {
  private ExternalSensorFragment target;

  @UiThread
  public ExternalSensorFragment_ViewBinding(ExternalSensorFragment target, View source) {
    this.target = target;

    target.mTemp = Utils.findRequiredViewAsType(source, R.id.temp, "field 'mTemp'", TextView.class);
    target.mHumid = Utils.findRequiredViewAsType(source, R.id.humid, "field 'mHumid'", TextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mWeather = Utils.findRequiredViewAsType(source, R.id.weather, "field 'mWeather'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ExternalSensorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTemp = null;
    target.mHumid = null;
    target.mTitle = null;
    target.mWeather = null;
  }
}
