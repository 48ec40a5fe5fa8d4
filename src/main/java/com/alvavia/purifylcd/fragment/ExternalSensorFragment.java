/*
 * Shows the current outside temperature, humidity, weather icon and place name from the sticky
 * WeatherData event, and redraws on every WeatherData post. setExternalSensors treats data with no
 * expiry time, or data past its expiry, as absent and shows placeholders. Otherwise it formats the
 * metric values, converting the temperature when the imperial setting is on. The Unbinder kept
 * from onCreateView releases the bound views in onDestroyView.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.weather.WeatherData;

import java.text.DecimalFormat;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExternalSensorFragment extends LcdFragment {

    /**
     * Formats to at most two decimals with no trailing zeros: 21.456 prints as 21.46 and 21.0
     * prints as 21.
     */
    public static DecimalFormat dfInt = new DecimalFormat("0.##");

    @BindView(R.id.temp)
    TextView mTemp;

    @BindView(R.id.humid)
    TextView mHumid;

    @BindView(R.id.title)
    TextView mTitle;

    @BindView(R.id.weather)
    ImageView mWeather;

    /**
     * Set in onCreateView and used in onDestroyView to clear the bound views.
     */
    Unbinder unbinder1;

    @Override
    public int getLayoutId() {
        return R.layout.external_sensor_layout;
    }

    @Override
    public void getData() {
        // The default title is set only here. Later updates may replace it with the place name but
        // never restore it.
        mTitle.setText(getString(R.string.current_outside_weather));
        setExternalSensors();

    }

    private void setExternalSensors() {
        WeatherData data = EventBus.getDefault().getStickyEvent(WeatherData.class);
        // reask is the number of seconds left before the observation expires: the expiry in epoch
        // seconds minus the current time in seconds. Example: an expiry 600 seconds ahead gives
        // 600, so the data is shown. A missing expiry leaves reask at 0, so the data is dropped
        // just like expired data.
        long reask = 0;
        if (data != null && data.getObservation() != null && data.getObservation().getExpireTimeGmt() != null) {
            long expireTime = data.getObservation().getExpireTimeGmt().intValue();
            reask = expireTime - (int) (System.currentTimeMillis() / 1000);
        }
        if (reask <= 0) {
            data = null;
        }
        if (data == null) {
            mTemp.setText(getString(R.string.empty_field_no_point));
            mHumid.setText(getString(R.string.empty_field_no_point));

        } else {
            // In imperial mode the Celsius value goes through PurifyApp's conversion and gets the
            // Fahrenheit label. Otherwise the metric value is shown with the Celsius label.
            if(PurifyApp.isImperialMeasureSelected()) {
                mTemp.setText(dfInt.format(PurifyApp.getFahrenheitOrReturnCelsius(data.getObservation().getMetric().getTemp())) + " " + getString(R.string.temp_fahrenheit));
            } else {
                mTemp.setText(dfInt.format(data.getObservation().getMetric().getTemp()) + " " + getString(R.string.temp_celsius));
            }
            if (data.getPlace() != null) {
                // show the place only if it has no language or matches the device language
                if (data.getLanguage() == null) {
                    mTitle.setText(data.getPlace());
                } else {
                    if (data.getLanguage().equals(Locale.getDefault().getLanguage())) {
                        mTitle.setText(data.getPlace());
                    }
                }
            }


            // Looks up the icon by resource name, weather_ followed by the icon code.
            // getIdentifier returns 0 when no drawable has that name.
            int id = getResources().getIdentifier("com.alvavia.purifylcd:drawable/weather_" + data.getObservation().getIconCode(), null, null);
            mWeather.setImageResource(id);
            mHumid.setText(dfInt.format(data.getObservation().getMetric().getRh()) + " " + getString(R.string.percent));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSensorChange(WeatherData data) {
        // Rebuilds from the sticky WeatherData rather than from the event argument.
        setExternalSensors();
    }


    @Override
    public void setListeners() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        unbinder1 = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields bound in onCreateView.
        unbinder1.unbind();
    }
}
