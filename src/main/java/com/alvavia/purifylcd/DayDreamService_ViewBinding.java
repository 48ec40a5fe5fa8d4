/*
 * Fills each view field of a DayDreamService from a given root view and clears them again on
 * unbind. ButterKnife.bind in onAttachedToWindow finds this class by its name.
 */
package com.alvavia.purifylcd;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvavia.purifylcd.views.AirPurifiedScreenSaver;
import com.alvavia.purifylcd.views.MainSensorScreenSaver;
import com.alvavia.purifylcd.views.SensorScreenSaver;
import com.alvavia.purifylcd.views.WatchFace;

public class DayDreamService_ViewBinding implements Unbinder {
  /**
   * Holds the service until unbind; a null value marks the bindings as already cleared.
   */
  private DayDreamService target;

  @UiThread
  public DayDreamService_ViewBinding(DayDreamService target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from source or the view has another type;
    // the quoted string names the field in that error.
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogo'", ImageView.class);
    target.mWatch = Utils.findRequiredViewAsType(source, R.id.watch, "field 'mWatch'", WatchFace.class);
    target.mSensors = Utils.findRequiredViewAsType(source, R.id.sensors, "field 'mSensors'", SensorScreenSaver.class);
    target.mPurified = Utils.findRequiredViewAsType(source, R.id.purified, "field 'mPurified'", AirPurifiedScreenSaver.class);
    target.mSwitcher = Utils.findRequiredViewAsType(source, R.id.switcher, "field 'mSwitcher'", ViewFlipper.class);
    target.mMainSensor = Utils.findRequiredViewAsType(source, R.id.mainSensor, "field 'mMainSensor'", MainSensorScreenSaver.class);
    target.mOutsideWeather = Utils.findRequiredViewAsType(source, R.id.outsideWeather, "field 'mOutsideWeather'", SensorScreenSaver.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DayDreamService target = this.target;
    // A second unbind fails here instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting each field to null drops the service's references to the views it bound.
    target.mLogo = null;
    target.mWatch = null;
    target.mSensors = null;
    target.mPurified = null;
    target.mSwitcher = null;
    target.mMainSensor = null;
    target.mOutsideWeather = null;
  }
}
