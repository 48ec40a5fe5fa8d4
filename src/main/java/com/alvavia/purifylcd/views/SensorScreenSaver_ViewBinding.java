/*
 * Fills SensorScreenSaver's temperature, humidity and weather image fields by finding their ids
 * under a source view, and sets them back to null on unbind.
 */
package com.alvavia.purifylcd.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.R;

public class SensorScreenSaver_ViewBinding implements Unbinder {
  private SensorScreenSaver target;

  @UiThread
  public SensorScreenSaver_ViewBinding(SensorScreenSaver target) {
    // The target itself is the root view searched for the three ids.
    this(target, target);
  }

  @UiThread
  public SensorScreenSaver_ViewBinding(SensorScreenSaver target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has the wrong type, and the error names
    // the field.
    target.mTemp = Utils.findRequiredViewAsType(source, R.id.temp, "field 'mTemp'", TextView.class);
    target.mHum = Utils.findRequiredViewAsType(source, R.id.hum, "field 'mHum'", TextView.class);
    target.mWeatherImage = Utils.findRequiredViewAsType(source, R.id.weather_image, "field 'mWeatherImage'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    SensorScreenSaver target = this.target;
    // target is cleared on the first unbind, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTemp = null;
    target.mHum = null;
    target.mWeatherImage = null;
  }
}
