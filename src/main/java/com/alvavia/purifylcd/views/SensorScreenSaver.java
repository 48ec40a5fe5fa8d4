/*
 * Screen-saver panel that shows temperature and humidity, taken either from the device's own
 * sensors or from outside weather data. The showOutsideWeather XML attribute picks the source
 * once. A runnable on a main-looper weak handler redraws the labels every second while the view is
 * attached. It reads the values as sticky events instead of subscribing: sensor values from
 * PurifyApp.mCashBus and weather from the default EventBus. Indoor values are hidden while the
 * mode is OFF or within a minute of the USB offset time, and both sources switch to Fahrenheit
 * when imperial units are selected.
 */
package com.alvavia.purifylcd.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.badoo.mobile.util.WeakHandler;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.weather.WeatherData;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.fragment.ExternalSensorFragment;

import java.text.DecimalFormat;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class SensorScreenSaver extends FrameLayout {

    @BindView(R.id.temp)
    TextView mTemp;

    @BindView(R.id.hum)
    TextView mHum;

    @BindView(R.id.weather_image)
    ImageView mWeatherImage;
    /**
     * One decimal place; for example 21.56 is shown as "21.6".
     */
    DecimalFormat df = new DecimalFormat("0.0");
    private static final long LABEL_TIMER = 1000;

    /**
     * Uses the main looper, so the runner updates views on the UI thread.
     */
    private WeakHandler mLabelHandler = new WeakHandler(Looper.getMainLooper());

    private Runnable mLabelRunner = new Runnable() {
        @Override
        public void run() {
            // When the view is not attached, the runner stops without rescheduling itself.
            if(isAttachedToWindow()) {
                setLabel(showOutSideWeather);
                mLabelHandler.postDelayed(this, LABEL_TIMER);
            }
        }
    };
    /**
     * Final and set in the constructor before init runs, so the first setLabel in init already
     * uses it.
     */
    private final boolean showOutSideWeather;

    public SensorScreenSaver(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sensor, 0, 0);
        try {
            showOutSideWeather = a.getBoolean(R.styleable.sensor_showOutsideWeather, false);
            init();
        } finally {
            a.recycle();
        }
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(getLayout(), null);
        ButterKnife.bind(this, layout);
        addView(layout);
        setLabel(showOutSideWeather);
        // First tick, one second after construction.
        mLabelHandler.postDelayed(mLabelRunner, LABEL_TIMER);
    }

    private void setLabel(boolean showOutSide) {
        if(showOutSide) {
            setExternalSensors();
        }else {
            // Nothing changes until both the temperature and the humidity sticky events exist, so
            // the layout keeps its initial text until then.
            TemperatureValue temp = PurifyApp.mCashBus.getStickyEvent(TemperatureValue.class);
            if(temp != null) {
                HumidityValue hum = PurifyApp.mCashBus.getStickyEvent(HumidityValue.class);
                if(hum != null) {
                    if(PurifyApp.isImperialMeasureSelected()) {
                        // Raw values are in hundredths: v 2156 becomes 21.56 °C, is converted to
                        // Fahrenheit if needed, then formatted to one decimal.
                        setTempTxt(df.format(PurifyApp.getFahrenheitOrReturnCelsius(temp.getV()/100.0)), getContext().getString(R.string.temp_fahrenheit));
                    }else {
                        setTempTxt(df.format(temp.getV() / 100.0), getContext().getString(R.string.temp_celsius));
                    }
                    // Humidity is also in hundredths: 4530 is shown as "45.3" followed by the
                    // percent string.
                    setHumidTxt(df.format(hum.getV() / 100.0), getContext().getString(R.string.percent));
                }
            }
        }
    }

    private void setExternalSensors() {
        WeatherData data = EventBus.getDefault().getStickyEvent(WeatherData.class);
        // Without weather data both fields show the placeholder, and the weather image keeps
        // whatever drawable it had.
        if(data == null) {
            mTemp.setText(getContext().getString(R.string.empty_field_no_point));
            mHum.setText(getContext().getString(R.string.empty_field_no_point));
        } else {
            if (PurifyApp.isImperialMeasureSelected()) {
                // Weather temperatures are used as given, with no hundredths scaling, and a space
                // separates the number from the unit.
                mTemp.setText(ExternalSensorFragment.dfInt.format(PurifyApp.getFahrenheitOrReturnCelsius(data.getObservation().getMetric().getTemp())) + " " + getContext().getString(R.string.temp_fahrenheit));
            } else {
                mTemp.setText(ExternalSensorFragment.dfInt.format(data.getObservation().getMetric().getTemp()) + " " + getContext().getString(R.string.temp_celsius));
            }
            if (data.getPlace() != null && data.getLanguage() != null) {
                if (data.getLanguage().equals(Locale.getDefault().getLanguage())) {

                }
            }
            // The drawable is looked up by the name "weather_" plus the icon code; getIdentifier
            // returns 0 when no such drawable exists.
            int resID = getResources().getIdentifier("com.alvavia.purifylcd:drawable/" + "weather_" + data.getObservation().getIconCode(), null, null);
            mWeatherImage.setImageResource(resID);
            mHum.setText(ExternalSensorFragment.dfInt.format(data.getObservation().getMetric().getRh()) + " " + getContext().getString(R.string.percent));
        }
    }

    private void setHumidTxt(String val, String ext) {
        long time = System.currentTimeMillis();
        long sub = time - UsbCommandFacade.sLastTimeOffSet;
        boolean minutePassed = sub > 60000L;

        // A hidden reading still carries its unit: the placeholder is followed by ext.
        String sz = MainActivity.mCurrentMode == ModeRequest.Mode.OFF || !minutePassed ? getContext().getString(R.string.empty_field_no_point): val;
        mHum.setText(String.format("%s%s", sz, ext));
    }

    private void setTempTxt(String val, String ext) {
        long time = System.currentTimeMillis();
        long sub = time - UsbCommandFacade.sLastTimeOffSet;
        boolean minutePassed = sub > 60000L;

        String sz = MainActivity.mCurrentMode == ModeRequest.Mode.OFF || !minutePassed ? getContext().getString(R.string.empty_field_no_point): val;
        mTemp.setText(String.format("%s%s", sz, ext));
    }

    protected int getLayout() {
        return R.layout.sensor_saver_layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The runner stops while detached (or when it finds the view not yet attached), so it is
        // started again here.
        mLabelHandler.removeCallbacks(mLabelRunner);
        mLabelHandler.postDelayed(mLabelRunner, LABEL_TIMER);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null token removes every pending callback and message, the label runner included.
        mLabelHandler.removeCallbacksAndMessages(null);
    }

}
