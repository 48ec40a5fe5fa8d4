/*
 * Keeps a vertical list of air-quality readings on screen, showing every sensor except the one
 * chosen as main. A repeating one-second timer calls setLabel. setLabel takes the main sensor from
 * the last MainSensorRequest, or else from the stored MainSensor row, and reads the latest sticky
 * readings from PurifyApp.mCashBus. It then hides the main sensor's row and formats each other
 * reading. The set*Txt helpers turn a reading into title, value, units and status, and showItem
 * and hideItem edit the LinearLayout on the UI thread. sensorMap records which row view belongs to
 * which sensor id and must stay in step with the layout's children.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.badoo.mobile.util.WeakHandler;
import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.models.api.requests.MainSensorRequest.Sensors;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.MainSensor;
import com.alvavia.purifylcd.db.models.SensorItem;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.views.SensorItemView;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment
public class SensorFragment extends LcdFragment {
    public static final int DEFAULT_SPEED = 300;
    /**
     * CO2_TIME, CO_TIME and VOC_TIME go into SensorItem as its last value, next to the matching
     * UsbCommandFacade starting timer.
     */
    public static final int CO2_TIME = 180;
    public static final int CO_TIME = 90;
    /**
     * Delay in milliseconds before the first refresh after getData and between each later refresh.
     */
    protected static final long LABEL_TIMER = 1000L;
    public static final int VOC_TIME = 330;
    @BindView(R.id.all_sensors)
    LinearLayout mAllSensors;
    /**
     * One decimal place for values sent as hundredths: a dust value of 1234 becomes 12.34 and
     * prints as "12.3".
     */
    DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Up to two decimals with no trailing zeros, so 415 prints as "415" and 12.5 as "12.5".
     */
    DecimalFormat dfInt = new DecimalFormat("0.##");
    /**
     * Maps a sensor id to its row, and each entry is also a child of mAllSensors, so adding and
     * removing must touch both, as showItem and hideItem do.
     */
    protected HashMap<Integer, SensorItemView> sensorMap = new HashMap<>();
    protected Unbinder binder;
    /**
     * Main-sensor id from the last MainSensorRequest; while it is null, setLabel reads the id from
     * the database instead.
     */
    protected Integer mLastSensorOrder;
    /**
     * Posts the label refresh on the main looper; onDestroyView clears everything queued on it.
     */
    protected WeakHandler mLabelHandler = new WeakHandler(Looper.getMainLooper());
    protected Runnable mLabelRunner = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself only while attached, so the loop stops by itself once the fragment
            // leaves its activity.
            if (isAdded()) {
                setLabel();
                mLabelHandler.postDelayed(this, LABEL_TIMER);
            }
        }
    };
    protected RealmChangeListener<Realm> listener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.sensor_layout;
    }

    @Override
    public void getData() {
        // Refreshes at once, then every LABEL_TIMER milliseconds through mLabelRunner.
        setLabel();
        startLabelRunner();
    }

    protected void startLabelRunner() {
        mLabelHandler.postDelayed(mLabelRunner, LABEL_TIMER);
    }

    @Override
    public void setListeners() {

    }

    @Background(serial = "1")
    protected void setLabel() {
        // The default Realm instance is closed when the block ends, including on each early return
        // below.
        try (Realm realm = Realm.getDefaultInstance()) {
            int sensorOrder = 0;

            if (mLastSensorOrder == null) {
                // first(null) yields null when no MainSensor row exists, which leaves sensorOrder
                // at 0.
                MainSensor sensorDb = realm.where(MainSensor.class)
                        .findAll().first(null);
                if (sensorDb != null) {
                    sensorOrder = sensorDb.getSensorMode();
                }
            } else {
                sensorOrder = mLastSensorOrder;
            }

            Sensors mainSensor = Sensors.getTypeById(sensorOrder);

            // Unknown sensor id falls back to dust
            if (mainSensor == null) {
                mainSensor = Sensors.DUST;
            }

            // Each reading is the latest sticky event on PurifyApp.mCashBus. If any required one
            // has not arrived yet, the whole refresh is skipped and the rows keep their previous
            // contents.
            TemperatureValue temp = PurifyApp.mCashBus.getStickyEvent(TemperatureValue.class);
            if (temp == null) {
                return;
            }
            HumidityValue hum = PurifyApp.mCashBus.getStickyEvent(HumidityValue.class);
            if (hum == null) {
                return;
            }
            Co2Value co2 = PurifyApp.mCashBus.getStickyEvent(Co2Value.class);
            if (co2 == null) {
                return;
            }

            CoValue co = PurifyApp.mCashBus.getStickyEvent(CoValue.class);
            // CO is required only when UsbCommandFacade reports CO support; otherwise co may be
            // null, and it is read only under a check that includes hasCoSupport.
            if (UsbCommandFacade.hasCoSupport() && co == null) {
                return;
            }

            VocValue voc = PurifyApp.mCashBus.getStickyEvent(VocValue.class);
            if (voc == null) {
                return;
            }
            DustValue dust = PurifyApp.mCashBus.getStickyEvent(DustValue.class);
            if (dust == null) {
                return;
            }

            // Walks every sensor type once: the main sensor's row is removed and every other row
            // is shown or refreshed. Status points come from MainActivity.sCalculator, and speed
            // is always 0 here.
            for (Sensors sensor : Sensors.values()) {
                if (sensor == mainSensor) {
                    switch (mainSensor) {
                        case DUST:
                            hideItem(mainSensor.id);
                            break;
                        case VOC:
                            hideItem(mainSensor.id);
                            break;
                        case CO2:
                            hideItem(mainSensor.id);
                            break;
                        case CO:
                            // The CO row is handled only when coHwConf is neither 12 nor 13 and CO
                            // is supported; otherwise a main CO sensor leaves the list untouched.
                            if (UsbCommandFacade.coHwConf != 13 && UsbCommandFacade.coHwConf != 12 && UsbCommandFacade.hasCoSupport()) {
                                hideItem(mainSensor.id);
                            }
                            break;
                        case TEMP:
                            hideItem(mainSensor.id);
                            break;
                        case HUMID:
                            hideItem(mainSensor.id);
                            break;
                    }
                } else {
                    switch (sensor) {
                        case DUST:
                            // Dust arrives in hundredths and prints with one decimal, as described
                            // for df.
                            setDustTxt(df.format(dust.getV() / 100d), MainActivity.sCalculator.getDustStatus(), 0);
                            break;
                        case VOC:
                            setVocTxt(dfInt.format(voc.getV()), MainActivity.sCalculator.getVocStatus(), 0);
                            break;
                        case CO2:
                            setCO2Txt(dfInt.format(co2.getV()), MainActivity.sCalculator.getCo2Status(), 0);
                            break;
                        case CO:
                            if (UsbCommandFacade.coHwConf != 13 && UsbCommandFacade.coHwConf != 12 && UsbCommandFacade.hasCoSupport()) {
                                setCOTxt(dfInt.format(co.getV()), MainActivity.sCalculator.getCoStatus(), 0);
                            }
                            break;
                        case TEMP:
                            if (PurifyApp.isImperialMeasureSelected()) {
                                // With imperial units the Celsius value (for example 2350 / 100 =
                                // 23.5) passes through getFahrenheitOrReturnCelsius before
                                // formatting, and the unit label switches to the Fahrenheit
                                // string.
                                setTempTxt(df.format(PurifyApp.getFahrenheitOrReturnCelsius(temp.getV() / 100d)), getString(R.string.temp_fahrenheit), MainActivity.sCalculator.getTempStatus(), 0);
                            } else {
                                setTempTxt(df.format(temp.getV() / 100d), getString(R.string.temp_celsius), MainActivity.sCalculator.getTempStatus(), 0);
                            }
                            break;
                        case HUMID:
                            setHumidTxt(df.format(hum.getV() / 100d), MainActivity.sCalculator.getHumidStatus(), 0);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        binder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Pending refreshes are dropped first, so mLabelRunner cannot run against a view that is
        // being torn down.
        mLabelHandler.removeCallbacksAndMessages(null);
        mAllSensors.removeAllViews();
        mAllSensors = null;
        binder.unbind();
        // Clearing the map to match the emptied layout means the next view starts with no stale
        // rows, and showItem recreates them.
        sensorMap.clear();
        super.onDestroyView();
    }

    protected void setTempTxt(String txt, String dimension, int points, int speed) {
        if (isAdded()) {
            // MessageFormat with the pattern {0} yields the string unchanged. This path uses the
            // shorter showItem overload with rt 0.
            showItem(getString(R.string.temp), MessageFormat.format("{0}", txt), dimension, points, speed, Sensors.TEMP.id, 0);
        }
    }

    protected void setHumidTxt(String txt, int points, int speed) {
        if (isAdded()) {
            showItem(getString(R.string.humid), MessageFormat.format("{0}", txt), getString(R.string.percent), points, speed, Sensors.HUMID.id, 0);
        }
    }

    protected void setDustTxt(String txt, int points, int speed) {
        if (isAdded()) {
            showItem(getString(R.string.dust), MessageFormat.format("{0}", txt), getString(R.string.pm_2_5), points, speed, Sensors.DUST.id, 0);
        }
    }

    protected void setVocTxt(String txt, int points, int speed) {
        if (isAdded()) {
            // While sStartingUpVOC is set, the value becomes the empty-field string and the status
            // becomes null. sStartingTimerVOC and VOC_TIME go to the row in either case.
            showItem(getString(R.string.voc),
                    UsbCommandFacade.sStartingUpVOC ? getString(R.string.empty_field_no_point) : txt,
                    getString(R.string.ppb),
                    UsbCommandFacade.sStartingUpVOC ? null : points,
                    speed,
                    Sensors.VOC.id,
                    UsbCommandFacade.sStartingTimerVOC, VOC_TIME);
        }
    }

    @UiThread
    protected void showItem(String title, CharSequence value, String units, Integer status, int speed, int
            sensorType, int prg, int rt) {
        // Rows are touched only while the fragment is attached, and a CO row is never shown
        // without CO support, whichever caller asks.
        if (isAdded() && (UsbCommandFacade.hasCoSupport() || sensorType != Sensors.CO.id)) {
            View old = sensorMap.get(sensorType);
            // An existing row is refreshed in place and made visible again. A new row gets the
            // sensor id as its view id and is appended to the end of the list, so a row re-added
            // after hideItem moves to the bottom.
            if (old != null) {
                SensorItemView oldView = (SensorItemView) old;
                oldView.setValue(new SensorItem(value, title, units, status, speed, prg, rt));
                oldView.setVisibility(View.VISIBLE);
            } else {
                if (mAllSensors != null) {
                    SensorItemView sensorItemView = new SensorItemView(getContext());
                    sensorItemView.setId(sensorType);
                    mAllSensors.addView(sensorItemView);
                    sensorItemView.setValue(new SensorItem(value, title, units, status, speed, prg, rt));
                    sensorMap.put(sensorType, sensorItemView);
                }
            }
        }
    }

    protected void showItem(String title, CharSequence value, String units, Integer status, int speed, int
            sensorType, int rt) {
        // Fills prg with the current sStartingTimerVOC for callers that pass no progress value of
        // their own.
        showItem(title, value, units, status, speed, sensorType, UsbCommandFacade.sStartingTimerVOC, rt);

    }

    @UiThread
    protected void hideItem(int eventType) {
        if (isAdded()) {
            // Removing the view and its map entry together keeps sensorMap in step with the
            // layout; an id with no row does nothing.
            View hide = sensorMap.get(eventType);
            if (hide != null) {
                mAllSensors.removeView(hide);
                sensorMap.remove(eventType);
            }
        }
    }

    protected void setCO2Txt(String txt, int points, int speed) {
        // The title uses the co2_eq string when coHwConf is 1, 2 or 5, and co2 otherwise. Unlike
        // the temperature, humidity, dust and VOC setters, this one has no isAdded check of its
        // own and relies on the one in showItem.
        showItem(UsbCommandFacade.coHwConf == 1 || UsbCommandFacade.coHwConf == 2 || UsbCommandFacade.coHwConf == 5 ? getString(R.string.co2_eq) : getString(R.string.co2),
                UsbCommandFacade.sStartingUpCO2 ? getString(R.string.empty_field_no_point) : txt,
                getString(R.string.ppm),
                UsbCommandFacade.sStartingUpCO2 ? null : points,
                speed,
                Sensors.CO2.id,
                UsbCommandFacade.sStartingTimerCO2, CO2_TIME);
    }

    protected void setCOTxt(String txt, int points, int speed) {
        // Same startup handling as CO2: a placeholder value and null status while sStartingUpCO is
        // set, plus sStartingTimerCO with CO_TIME.
        showItem(getString(R.string.co),
                UsbCommandFacade.sStartingUpCO ? getString(R.string.empty_field_no_point) : txt, getString(R.string
                        .ppm), UsbCommandFacade.sStartingUpCO ? null : points, speed, Sensors.CO.id, UsbCommandFacade
                        .sStartingTimerCO, CO_TIME);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainSensorChange(MainSensorRequest request) {
        // Only request messages change the main sensor. The new id is remembered so later
        // refreshes skip the database, and the list is rebuilt at once.
        if (request.isRequest()) {
            mLastSensorOrder = request.getS();
            setLabel();
        }
    }
}
