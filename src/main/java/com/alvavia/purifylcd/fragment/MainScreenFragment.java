/*
 * Drives the main screen: it shows one selected sensor reading with its labels and a dot view, an
 * overall air-quality status text, the current mode icon, and icons for wifi, WebRTC and phone
 * clients. A background HandlerThread reposts a runnable every second that moves to the UI thread
 * and rebuilds the sensor display from sticky events held on PurifyApp.mCashBus, while EventBus
 * subscriber methods react to sensor, mode, on/off and connection events. The selected sensor
 * comes from a MainSensorRequest or, failing that, from the first MainSensor row in Realm. Taps on
 * the settings, nav and phone icons clear the back stack and add a mode, sensor pager or device
 * info fragment into home_container.
 */
package com.alvavia.purifylcd.fragment;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemProperties;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.badoo.mobile.util.WeakHandler;
import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.SensorPageClosed;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.MainSensor;
import com.alvavia.purifylcd.events.ClearGetAppScreen;
import com.alvavia.purifylcd.events.MainSensorLabelEvent;
import com.alvavia.purifylcd.events.MainSensorValueEvent;
import com.alvavia.purifylcd.events.MobileClients;
import com.alvavia.purifylcd.events.OffEvent;
import com.alvavia.purifylcd.events.OnClearFragments;
import com.alvavia.purifylcd.events.ShowModeFragmentEvent;
import com.alvavia.purifylcd.events.SilentModeEvent;
import com.alvavia.purifylcd.events.WebRtcStatus;
import com.alvavia.purifylcd.events.WifiStatus;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.logger.Logger;
import com.alvavia.purifylcd.util.AirQualityCalculator;
import com.alvavia.purifylcd.views.CircleQualityView;
import com.alvavia.purifylcd.views.ModeImageView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainScreenFragment extends LcdFragment {

    /**
     * Delay in milliseconds before a changed status text is written to mStatus in setStatus.
     */
    private static final long STATUS_DELAY_TIME = 1000;

    @BindView(R.id.status)
    TextView mStatus;
    @BindView(R.id.dust)
    TextView mMainValue;
    @BindView(R.id.sub_label)
    TextView mSubLabel;
    @BindView(R.id.main_label)
    TextView mMainLabel;
    @BindView(R.id.offState)
    ImageView mOffState;
    @BindView(R.id.sensors)
    RelativeLayout mSensors;
    @BindView(R.id.nav_icon)
    ImageView mNavIcon;

    @BindView(R.id.statusLabel)
    View mStatusLabel;
    @BindView(R.id.settings_icon)
    ModeImageView mSettingsIcon;

    @BindView(R.id.dots_holder)
    FrameLayout mDotsHolder;

    @BindView(R.id.silent)
    ImageView mSilent;

    @BindView(R.id.wifi)
    ImageView mWifi;

    @BindView(R.id.phone)
    ImageView mPhone;

    @BindView(R.id.webRtc)
    ImageView mWebRtc;


    /**
     * Opened in getSettingsDbObjects and closed in onDestroyView; mMainSensor is a live query on
     * this instance, so it must stay open while setLabel reads it.
     */
    private Realm realm;
    private RealmResults<MainSensor> mMainSensor;
    private Unbinder binder;

    /**
     * df always prints one decimal, e.g. 12.34 becomes "12.3"; dfInt prints up to two optional
     * decimals, so an integer such as 420 prints as "420".
     */
    private DecimalFormat df = new DecimalFormat("0.0");
    DecimalFormat dfInt = new DecimalFormat("0.##");
    private HandlerThread handlerThread;
    /**
     * Sensor id currently shown; null until a MainSensorRequest sets it or setLabel reads it from
     * the stored MainSensor row.
     */
    private Integer mSelectedSensor;
    private ModeRequest mRequest;
    private CircleQualityView mPm2Dots;
    /**
     * Main label last used to build mPm2Dots; a different label makes setMainValue replace the dot
     * view.
     */
    private String mLastMainLabell;
    /**
     * Previous rendered reading, whose status setMainValue compares against to decide whether the
     * dot view needs a status update.
     */
    private MainSensorObject last;
    /**
     * Last ModeRequest applied to the settings icon, so setModeLabel can skip repeated equal
     * requests.
     */
    private ModeRequest mLastModeRequest;


    /**
     * Value object for one rendered reading. equals and hashCode cover all four fields with
     * null-safe comparisons, though setMainValue only reads the status of the previous one.
     */
    private static class MainSensorObject {
        String value;
        int status;
        String mainLabel;
        String subLabel;

        public MainSensorObject(String value, int status, String mainLabel, String subLabel) {
            this.value = value;
            this.status = status;
            this.mainLabel = mainLabel;
            this.subLabel = subLabel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MainSensorObject that = (MainSensorObject) o;

            if (status != that.status) return false;
            if (value != null ? !value.equals(that.value) : that.value != null) return false;
            if (mainLabel != null ? !mainLabel.equals(that.mainLabel) : that.mainLabel != null)
                return false;
            return subLabel != null ? subLabel.equals(that.subLabel) : that.subLabel == null;

        }

        public int getStatus() {
            return status;
        }

        @Override
        public int hashCode() {
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + status;
            result = 31 * result + (mainLabel != null ? mainLabel.hashCode() : 0);
            result = 31 * result + (subLabel != null ? subLabel.hashCode() : 0);
            return result;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.main_layout;
    }

    /**
     * Loads the screen's content: opens Realm, sets the status text, starts the one-second label
     * loop, then renders the selected sensor at once instead of waiting for the first loop tick.
     */
    @Override
    public void getData() {
        getSettingsDbObjects();
        calculateStatus();
        startLabelRunner();

        setLabel(mSelectedSensor);
    }


    /**
     * Tears down what onCreateView and getData created: quitting handlerThread stops further label
     * loop ticks, then the views are unbound, the Realm listener removed and the Realm closed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handlerThread.quit();
        binder.unbind();
        realm.removeAllChangeListeners();
        realm.close();
    }

    /**
     * Posts mLabelRunner onto handlerThread's looper; created in onCreateView.
     */
    private WeakHandler mLabelHandler;

    /**
     * Refreshes the mode icon from the sticky ModeRequest, then the sensor display. A null id
     * falls back to the sensor mode of the first stored MainSensor row, cached in mSelectedSensor,
     * or to 0 if no row exists; 0 then goes through getTypeById like any other id.
     */
    private void setLabel(Integer mainSensor) {
        mRequest = PurifyApp.mCashBus.getStickyEvent(ModeRequest.class);
        setModeLabel(mRequest);
        if (mainSensor == null) {
            mainSensor = 0;
            MainSensor sensorDb = mMainSensor.first(null);
            if (sensorDb != null) {
                mainSensor = sensorDb.getSensorMode();
                mSelectedSensor = mainSensor;
            }
        }
        setMainSensorLabel(mainSensor);

    }

    /**
     * Renders only once PurifyApp reports all sensors read; until then the display stays as it
     * was. An id getTypeById does not recognise falls back to DUST. Each case reads the sticky
     * value event, converts it and asks sCalculator for its status, keeping status 0 when no event
     * exists yet.
     */
    private void setMainSensorLabel(int mainSensorLabel) {
        if (PurifyApp.areAllSensorsRead()) {
            MainSensorRequest.Sensors sensor = MainSensorRequest.Sensors.getTypeById(mainSensorLabel);
            if (sensor == null)
                sensor = MainSensorRequest.Sensors.DUST;
            Double value = null;
            int status = 0;


            switch (sensor) {
                case DUST:
                    DustValue dust = PurifyApp.mCashBus.getStickyEvent(DustValue.class);
                    if (dust != null) {
                        // Raw readings are scaled by 100, e.g. a dust value of 1234 becomes 12.34
                        // and shows as "12.3" through df.
                        value = dust.getV() / 100.0;
                        status = MainActivity.sCalculator.getDustStatus();
                    }
                    // With no dust event value is still null, so the Double overload clears the
                    // display instead of formatting.
                    setMainValue(value, status, getString(R.string.pm), getString(R.string._2_5), 0,0);
                    break;

                case VOC:
                    VocValue voc = PurifyApp.mCashBus.getStickyEvent(VocValue.class);
                    int vocVal = 0;
                    if (voc != null) {
                        // Rounded to a whole number; with no VOC event vocVal stays 0 and shows as
                        // "0" rather than being cleared. The last two arguments hand the facade's
                        // VOC starting timer and a maximum of 330 to the dot view.
                        vocVal = (int) Math.round(Double.valueOf(voc.getV()));
                        status = MainActivity.sCalculator.getVocStatus();
                    }

                    setMainValue(vocVal, status, getString(R.string.voc_simple), "  ", UsbCommandFacade.sStartingTimerVOC,330);
                    break;

                case CO2:
                    Co2Value co2 = PurifyApp.mCashBus.getStickyEvent(Co2Value.class);
                    int co2Val = 0;
                    if (co2 != null) {
                        co2Val = (int) Math.round(Double.valueOf(co2.getV()));
                        status = MainActivity.sCalculator.getCo2Status();
                    }
                    String subLblCO2;
                    // The R.string.e sub label is used only for coHwConf values 1, 2 and 5; every
                    // other value gets two spaces.
                    if (UsbCommandFacade.coHwConf == 1 ||
                            UsbCommandFacade.coHwConf == 2 ||
                            UsbCommandFacade.coHwConf == 5) {
                        subLblCO2 = getString(R.string.e);
                    } else {
                        subLblCO2 = "  ";
                    }
                    setMainValue(co2Val, status, getString(R.string.co2), subLblCO2, UsbCommandFacade.sStartingTimerCO2,180);
                    break;

                case CO:
                    CoValue co = PurifyApp.mCashBus.getStickyEvent(CoValue.class);
                    int coVal = 0;
                    if (co != null) {
                        coVal = (int) Math.round(Double.valueOf(co.getV()));
                        status = MainActivity.sCalculator.getCoStatus();
                    }

                    setMainValue(coVal, status, getString(R.string.co), "  ", UsbCommandFacade.sStartingTimerCO,90);
                    break;
                case TEMP:
                    String tempSuff = "  ";

                    TemperatureValue temp = PurifyApp.mCashBus.getStickyEvent(TemperatureValue.class);
                    String tempString = null;
                    if (temp != null) {
                        value = temp.getV() / 100.0;
                        // Negative readings drop the two-space suffix, e.g. -5.2 gets "" while 5.2
                        // gets "  ".
                        tempSuff = value < 0 ? "" : "  ";
                        // Only the text is converted when imperial units are selected; the status
                        // still comes from sCalculator.
                        if (PurifyApp.isImperialMeasureSelected())
                            tempString = df.format(PurifyApp.getFahrenheitOrReturnCelsius(value)) + " " + getString(R.string.temp_fahrenheit);
                        else
                            tempString = df.format(value) + " " + getString(R.string.temp_celsius);

                        status = MainActivity.sCalculator.getTempStatus();
                    }
                    setMainValue(tempString, status, getString(R.string.t), tempSuff,0,0);
                    break;

                case HUMID:
                    HumidityValue humid = PurifyApp.mCashBus.getStickyEvent(HumidityValue.class);
                    String humidString = null;
                    if (humid != null) {
                        value = humid.getV() / 100.0;
                        status = MainActivity.sCalculator.getHumidStatus();
                        humidString = df.format(value) + " " + getString(R.string.percent);
                    }
                    setMainValue(humidString, status, getString(R.string.h), "  ",0,0);
                    break;
            }



        }

    }

    /**
     * The Double and Integer overloads turn a null reading into a cleared display and otherwise
     * format the number, one decimal for Double and up to two optional decimals for Integer,
     * before calling the String overload.
     */
    private void setMainValue(Double value, int status, String mainLabel, String subLabel, int startingTime,int maxTime) {
        if (value == null)
            setMainValue(null);
        else
            setMainValue(df.format(value), status, mainLabel, subLabel, startingTime,maxTime);
    }

    private void setMainValue(Integer value, int status, String mainLabel, String subLabel, int startingTime,int maxTime) {
        if (value == null)
            setMainValue(null);
        else
            setMainValue(dfInt.format(value), status, mainLabel, subLabel, startingTime,maxTime);
    }

    /**
     * Core renderer. Within the first minute after UsbCommandFacade.sLastTimeOffSet it overrides
     * the timer: 20000 ms after switching off, startingTime becomes (60000 - 20000) / 1000 = 40,
     * with a maximum of 60 and status -1. It then rebuilds or updates mPm2Dots, shows the value or
     * a placeholder, posts the labels and records this call as last.
     */
    private void setMainValue(String value, int status, String mainLabel, String subLabel, int startingTime, int maxTime) {

        // Sensors need a minute after the device was last switched off before their values are shown
        final long MIN_OFF_TIME = 1000 *60;
        long nowTime = System.currentTimeMillis();
        long diff = nowTime - UsbCommandFacade.sLastTimeOffSet;

        // A diff of exactly 60000 ms still counts as inside the minute.
        final boolean isMatchingTime = diff > MIN_OFF_TIME;

        if(!isMatchingTime){
            startingTime = (int)((MIN_OFF_TIME -diff)/1000);
            maxTime = 60;
            status = -1;
        }


        MainSensorObject now = new MainSensorObject(value, status, mainLabel, subLabel);
            // The first call, or a new main label, replaces the dot view so it starts fresh for
            // the new sensor; time left and maximum are always set, but the status only when no
            // timer is running.
            if (mLastMainLabell == null || !mLastMainLabell.equals(mainLabel)) {
                if (mPm2Dots != null) mDotsHolder.removeView(mPm2Dots);
                mPm2Dots = new CircleQualityView(getContext());
                mDotsHolder.addView(mPm2Dots);


                if (startingTime == 0) {
                    mPm2Dots.setStatus(status,300);
                }
                mPm2Dots.setCurrentTimeLeft(startingTime);

                mPm2Dots.setMaxTime(maxTime);

                mLastMainLabell = mainLabel;


            } else if(last == null || last.getStatus()!= status ) {
                // Same sensor with a changed status, or no previous call: nothing is touched while
                // a timer runs; once startingTime reaches 0, the else branch below applies the
                // status on a later tick.
                if (startingTime == 0){
                    mPm2Dots.setCurrentTimeLeft(startingTime);

                    mPm2Dots.setMaxTime(maxTime);

                    mPm2Dots.setStatus(status);
                }
                } else {
                     // Unchanged label and status: keeps the countdown in step on every tick and
                     // reapplies the status once the timer has run out.
                     mPm2Dots.setCurrentTimeLeft(startingTime);

                     mPm2Dots.setMaxTime(maxTime);

                     if (startingTime == 0 ) {
                         mPm2Dots.setStatus(status);
                     }
                }

        if (value == null) {
            setMainValue(null);
        } else {
            // While a timer runs the value is hidden behind R.string.empty_field_no_point; once
            // the dot view reports its animation ended, it gets status -1 and waiting status 0.
            if (startingTime > 0) {
                String text = getString(R.string.empty_field_no_point);
                setMainValue(text);
                mPm2Dots.setCurrentTimeLeft(startingTime);

                mPm2Dots.setMaxTime(maxTime);
                if (mPm2Dots.mAnimationEnded) {
                    mPm2Dots.setStatus(-1);
                    mPm2Dots.setWaitingStatus(0);

                }
            } else {
                setMainValue(value);
            }


        }
        // Labels are posted on every call, even when the value was cleared.
        setLabel(subLabel, mainLabel);

        // Stored after rendering so the next call compares against this call's status.
        last = now;
    }

    /**
     * Writes the text and reposts it as a sticky MainSensorValueEvent, so later subscribers get
     * the latest value; a null text clears the view and is posted too.
     */
    private void setMainValue(String text) {
        mMainValue.setText(text);
        EventBus.getDefault().postSticky(new MainSensorValueEvent(text));
    }

    /**
     * Same pattern for the two labels, posted as a sticky MainSensorLabelEvent.
     */
    private void setLabel(String subLabel, String mainLabel) {
        mSubLabel.setText(subLabel);
        mMainLabel.setText(mainLabel);
        EventBus.getDefault().postSticky(new MainSensorLabelEvent(subLabel, mainLabel));
    }

    @Subscribe
    public void onMainSensorValue(MainSensorValueEvent event) {
    }
    @Subscribe
    public void onMainSensorLabel(MainSensorLabelEvent event) {
    }

    /**
     * Applies a mode only when it differs from mLastModeRequest by ModeRequest.equals, which
     * matters because setLabel calls this every second. A null request is stored but leaves the
     * icon unchanged. LOW, MID and AUTO all show the auto icon.
     */
    private void setModeLabel(ModeRequest request) {
        if(mLastModeRequest == null || !mLastModeRequest.equals(request)){
            mLastModeRequest = request;
        } else {
            return;
        }

        if (request != null)
            switch (request.getM()) {

                case SILENT:
                    mSettingsIcon.goToSilent();
                    break;
                case LOW:
                    mSettingsIcon.goToAuto();
                    break;
                case MID:
                    mSettingsIcon.goToAuto();
                    break;
                case AUTO:
                    mSettingsIcon.goToAuto();
                    break;
                case MANUAL:
                    mSettingsIcon.goToManual();
                    break;
            }
    }

    /**
     * Label loop: runs on handlerThread, moves to the UI thread, renders mSelectedSensor and
     * reposts itself LABEL_TIMER ms later. Once the fragment is not added nothing reposts it, so
     * the chain ends.
     */
    private Runnable mLabelRunner = new Runnable() {
        @Override
        public void run() {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        setLabel(mSelectedSensor);
                        mLabelHandler.postDelayed(MainScreenFragment.this.mLabelRunner, LABEL_TIMER);
                    }
                }
            });
        }
    };
    /**
     * Period of the label loop in milliseconds.
     */
    private static final long LABEL_TIMER = 1000;

    /**
     * Sticky, so the silent icon reflects the last SilentModeEvent posted, even one posted before
     * this subscriber registered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSilentEvent(SilentModeEvent mode) {
        if (mode.isOn()) {
            mSilent.setVisibility(View.VISIBLE);
        } else {
            mSilent.setVisibility(View.GONE);
        }
    }

    /**
     * The phone icon only follows client status while the wifi icon is visible; see
     * setPhoneClientStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPhone(MobileClients status) {
        setPhoneClientStatus(status.isAny());
    }

    /**
     * Only requests flagged by isRequest change the selection; the id is stored so later label
     * loop ticks keep showing it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainSensorChange(MainSensorRequest request) {
        if (request.isRequest()) {
            mSelectedSensor = request.getS();
            setLabel(request.getS());
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onConnectionToWifi(WifiStatus status) {
        Logger.LogMsg("WLAN CONNECTED TO WIFI");
        setWifiStatus(status.isConnected(), status.getStrength());
    }

    /**
     * Losing wifi also hides the WebRTC and phone icons, whose own handlers only show them while
     * wifi is visible; regaining wifi does not bring them back until their next events arrive.
     */
    private void setWifiStatus(boolean connected, int strenght) {
        setWifiIcon(strenght);
        mWifi.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (!connected) {
            mWebRtc.setVisibility(View.GONE);
            mPhone.setVisibility(View.GONE);
        }
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onConnectionToWifi(WebRtcStatus status) {
        if (mWifi.getVisibility() == View.VISIBLE) {
            mWebRtc.setVisibility(status.isConnected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Strength 0, 1 and 2 pick the weak, normal and full icons; any other value falls back to the
     * normal icon.
     */
    private void setWifiIcon(int strenght) {
        switch (strenght) {
            case 0:
                mWifi.setImageResource(R.drawable.wifi_week);
                break;
            case 1:
                mWifi.setImageResource(R.drawable.wifi_normal);
                break;
            case 2:
                mWifi.setImageResource(R.drawable.wifi);
                break;
            default:
                mWifi.setImageResource(R.drawable.wifi_normal);
        }

    }

    private void setPhoneClientStatus(boolean connected) {
        if (mWifi.getVisibility() == View.VISIBLE) {
            mPhone.setVisibility(connected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A delay of 0 runs the first tick as soon as handlerThread's looper picks it up;
     * mLabelHandler must already exist, so onCreateView has to run first.
     */
    private void startLabelRunner() {
        mLabelHandler.postDelayed(mLabelRunner, 0);
    }

    /**
     * Opens the default Realm and loads all MainSensor rows; setLabel only uses the first one.
     */
    private void getSettingsDbObjects() {
        realm = Realm.getDefaultInstance();
        realm.addChangeListener(listener);

        mMainSensor = realm.where(MainSensor.class).findAll();

    }

    private RealmChangeListener<Realm> listener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {

        }
    };

    /**
     * Each new CO2, dust or VOC reading re-evaluates the overall status text from sCalculator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Co2Value value) {
        calculateStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DustValue value) {
        calculateStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VocValue value) {
        calculateStatus();
    }

    /**
     * Maps sCalculator's overall status to its string; a status outside these six cases leaves the
     * text as it is.
     */
    private void calculateStatus() {
        AirQualityCalculator.Status status = MainActivity.sCalculator.getStatus();
        switch (status) {
            case UNKNOWN:
                setStatus(getString(R.string.unknown));
                break;
            case EXCELLENT:
                setStatus(getString(R.string.excelent));
                break;
            case GOOD:
                setStatus(getString(R.string.good));
                break;
            case FAIR:
                setStatus(getString(R.string.fair));
                break;
            case INFERIOR:
                setStatus(getString(R.string.inferior));
                break;
            case POOR:
                setStatus(getString(R.string.poor));
                break;
        }

        // Status text turns red when the security check property is not set
        if (!SystemProperties.get("ro.ubnt.securitycheck", "0").equals("1")) {
            mStatus.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Skips text that is already shown; otherwise writes it STATUS_DELAY_TIME later. The check
     * runs against the current text, so repeated calls within that delay each queue their own
     * write, applied in order.
     */
    private void setStatus(final String txt) {
        if(isAdded() && !txt.equals(mStatus.getText().toString())) {
            mStatus.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because the fragment may be detached by the time the delayed post
                    // runs.
                    if(isAdded())
                        mStatus.setText(txt);
                }
            }, STATUS_DELAY_TIME);
        }
    }

    @Override
    public void setListeners() {

    }

    /**
     * Clears other top fragments and opens ModeSlideFragment preset to the current mode value, or
     * 0 when no ModeRequest is sticky, then announces it with ShowModeFragmentEvent.
     */
    @OnClick(R.id.settings_icon)
    protected void showModeFragment() {
        PurifyApp.playTap();
        mRequest = PurifyApp.mCashBus.getStickyEvent(ModeRequest.class);
        int modeValue =  mRequest == null ? 0 : mRequest.getM().getValue();
        removeAllTopFragments(null);
        getFragmentManager().beginTransaction()
                .addToBackStack(ModeSlideFragment.class.getName())
                .add(R.id.home_container, ModeSlideFragment.newInstance(modeValue), ModeSlideFragment.class.getName())
                .commit();

        EventBus.getDefault().post(new ShowModeFragmentEvent());


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSensorPageClosedEvent(SensorPageClosed event) {
        mNavIcon.setImageResource(R.drawable.menu);
    }

    /**
     * Off hides the sensor area, status, settings and nav icons, shows the off image and clears
     * top fragments; on restores them. Connection icons are left as they are in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOffEvent(OffEvent event) {
        if(event.isOff()) {
            mSensors.setVisibility(View.GONE);
            mNavIcon.setVisibility(View.GONE);
            mOffState.setVisibility(View.VISIBLE);

            mStatus.setVisibility(View.GONE);
            mStatusLabel.setVisibility(View.GONE);
            mSettingsIcon.setVisibility(View.GONE);
            removeAllTopFragments(null);

        } else {
            mOffState.setVisibility(View.GONE);
            mSensors.setVisibility(View.VISIBLE);

            mStatus.setVisibility(View.VISIBLE);
            mStatusLabel.setVisibility(View.VISIBLE);
            mSettingsIcon.setVisibility(View.VISIBLE);
            mNavIcon.setVisibility(View.VISIBLE);

        }
    }


    @OnClick(R.id.nav_icon)
    protected void showSensorFragment() {
        PurifyApp.playTap();
        switchBottomIcon();
    }

    /**
     * Toggles the sensor pager: if its tag is found, the stack is cleared and the menu icon
     * restored; otherwise the stack is cleared and the pager added with the back icon.
     */
    private void switchBottomIcon() {
        if (isSensorVisible()) {
            removeAllTopFragments(null);
            mNavIcon.setImageResource(R.drawable.menu);
        } else {
            removeAllTopFragments(null);
            mNavIcon.setImageResource(R.drawable.back);
            getFragmentManager().beginTransaction()
                    .addToBackStack(SensorPagerFragment.class.getName())
                    .add(R.id.home_container, new SensorPagerFragment(), SensorPagerFragment.class.getName())
                    .commit();
        }
    }

    private boolean isSensorVisible() {
        return getFragmentManager().findFragmentByTag(SensorPagerFragment.class.getName()) != null;
    }

    /**
     * Replaces any top fragments with DeviceInfoFragment.
     */
    @OnClick(R.id.phone)
    protected void showInfoDialog() {
        PurifyApp.playTap();
        removeAllTopFragments(null);

          getFragmentManager().beginTransaction()
                .addToBackStack(DeviceInfoFragment.class.getName())
                .add(R.id.home_container, new DeviceInfoFragment(), DeviceInfoFragment.class.getName())
                .commit();
    }

    /**
     * The label loop's thread and handler are created before the view is inflated and bound, so
     * they exist before startLabelRunner can be called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handlerThread = new HandlerThread("MainScreenFragment", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mLabelHandler = new WeakHandler(handlerThread.getLooper());

        View view = super.onCreateView(inflater, container, savedInstanceState);
        binder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Pops the whole back stack unless the top entry is UpdatingDialogFragment,
     * DownloadDialogFragment or UpdateDoneFragment, or unless onClear asks to skip
     * GetAppDialogFragment removal and that dialog is on top. Example: GetAppDialogFragment on top
     * with isSkipGetAppDialogRemoval true keeps the stack, while the same top with a null onClear
     * pops it.
     */
    private void removeAllTopFragments(OnClearFragments onClear) {
        String name = getTopTag();
        if (name == null ||
                (!name.equals(UpdatingDialogFragment.class.getName()) &&
                !name.equals(DownloadDialogFragment.class.getName()) &&
                !name.equals(UpdateDoneFragment.class.getName())) &&
                (onClear == null || !onClear.isSkipGetAppDialogRemoval() || name == null || !name.equals(GetAppDialogFragment.class.getName()))
                ) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pops everything only when GetAppDialogFragment's entry is on top; other screens stay open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void removeGetAppDialogIfVisible(ClearGetAppScreen clearGetAppScreen) {
        String name = getTopTag();
        if(name != null && name.equals(GetAppDialogFragment.class.getName())){
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClear(OnClearFragments onClear){
        removeAllTopFragments(onClear);
    }

    /**
     * Returns the name of the newest back stack entry, which the transactions here set to the
     * fragment class name, or null when there is no manager or the stack is empty.
     */
    private String getTopTag() {
        String tag = null;
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            int index = manager.getBackStackEntryCount() - 1;
            if (index != -1) {
                FragmentManager.BackStackEntry backEntry = manager.getBackStackEntryAt(index);
                tag = backEntry.getName();
            }
        }
        return tag;
    }

    /**
     * Mode changes update the settings icon at once instead of waiting for the next label loop
     * tick.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ModeRequest request) {
        setModeLabel(request);
    }
}
