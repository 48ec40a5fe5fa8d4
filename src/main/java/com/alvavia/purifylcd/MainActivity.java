package com.alvavia.purifylcd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import com.alvavia.models.api.events.PortMessage;
import com.alvavia.models.api.requests.ShowKeyRequest;
import com.alvavia.models.api.requests.DismissKeyRequest;
import com.alvavia.models.api.requests.NotifyRequest;
import com.alvavia.purifylcd.events.ClearGetAppScreen;
import com.alvavia.purifylcd.events.ErrorMessage;
import com.alvavia.purifylcd.events.MobileClients;
import com.alvavia.purifylcd.events.RingEffect;
import com.alvavia.purifylcd.events.SerialPortOpen;
import com.alvavia.purifylcd.events.StartMainUI;
import com.alvavia.purifylcd.events.StmButtonPressedEvent;
import com.alvavia.purifylcd.events.WifiStatus;
import com.alvavia.purifylcd.fragment.ErrorDialogFragment;
import com.alvavia.purifylcd.fragment.FactoryFragment;
import com.alvavia.purifylcd.fragment.GetAppDialogFragment;
import com.alvavia.purifylcd.fragment.NotifyFragment;
import com.alvavia.purifylcd.fragment.NumberFragment;
import com.alvavia.purifylcd.fragment.UpdatingDialogFragment;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.models.api.requests.UpdateRequest;
import com.alvavia.models.api.requests.ChannelRequest;
import com.alvavia.models.api.requests.UpdatingStatus;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.purifylcd.facade.srp.ServerAuthenticationFacade;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.MainSensor;
import com.alvavia.purifylcd.db.models.ModeModel;
import com.alvavia.purifylcd.facade.WebSocketFacadeReWork;
import com.alvavia.purifylcd.facade.BleFacade;
import com.alvavia.purifylcd.facade.BleFacade_;
import com.alvavia.purifylcd.facade.ConfigurationFacade;
import com.alvavia.purifylcd.facade.nsd.NsdFacade;
import com.alvavia.purifylcd.facade.AppUpdateFacade;
import com.alvavia.purifylcd.facade.IncrementalUpdateFacade;
import com.alvavia.purifylcd.events.UpdateCheckFailed;
import com.alvavia.purifylcd.events.update.DownloadProgress;
import com.alvavia.purifylcd.fragment.DownloadDialogFragment;
import com.alvavia.purifylcd.fragment.UpdateDoneFragment;
import com.alvavia.purifylcd.fragment.UpdateIsAvailableFragment;
import com.alvavia.purifylcd.fragment.MainScreenFragment;
import com.alvavia.purifylcd.sequence.SequenceIdHandler;
import com.alvavia.purifylcd.util.AirQualityCalculator;
import com.alvavia.purifylcd.views.BlurSensorRingView;
import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.CoValue;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.HumidityValue;
import com.alvavia.models.api.events.Light;
import com.alvavia.models.api.events.OnSimulatedData;
import com.alvavia.models.api.events.TemperatureValue;
import com.alvavia.models.api.events.VocValue;
import com.alvavia.models.api.requests.BrightnessRequest;
import com.alvavia.models.api.requests.DreamVariantRequest;
import com.alvavia.models.api.requests.GeoSetRequest;
import com.alvavia.models.api.requests.GetWeatherData;
import com.alvavia.models.api.requests.Home;
import com.alvavia.models.api.requests.HrRequest;
import com.alvavia.models.api.requests.LedLightStateRequest;
import com.alvavia.models.api.requests.LedSetupRequest;
import com.alvavia.models.api.requests.RangeRequest;
import com.alvavia.models.api.requests.RemoteOwnerRequest;
import com.alvavia.models.api.requests.Room;
import com.alvavia.models.api.requests.SetMotorDimming;
import com.alvavia.models.api.requests.SetMotorFrequency;
import com.alvavia.models.api.requests.SilentTime;
import com.alvavia.models.api.requests.SimulateSensors;
import com.alvavia.models.api.requests.SoundRequest;
import com.alvavia.models.api.requests.TimeRequest;
import com.alvavia.models.api.requests.ValueDisplayChangeRequest;
import com.alvavia.purifylcd.db.models.AutoLight;
import com.alvavia.purifylcd.db.models.DbHome;
import com.alvavia.purifylcd.db.models.DbRoom;
import com.alvavia.purifylcd.db.models.GeoData;
import com.alvavia.purifylcd.db.models.LedLightState;
import com.alvavia.purifylcd.db.models.SaveDbRoomsRequest;
import com.alvavia.purifylcd.db.models.SilentDbTime;
import com.alvavia.purifylcd.db.models.WebRtcRegistrationInfo;
import com.alvavia.purifylcd.events.RoomNameEvent;
import com.alvavia.purifylcd.events.SilentModeEvent;
import com.alvavia.purifylcd.events.weather.WeatherData;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.facade.PinFacade;
import com.alvavia.purifylcd.util.NameValidator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.alvavia.purifylcd.facade.UsbCommandFacade_;
import com.alvavia.purifylcd.db.models.SensorDataTable;
import com.alvavia.purifylcd.db.models.IdInterface;
import com.alvavia.models.api.requests.RebootRequest;
import android.os.SystemClock;
import java.util.HashSet;
import java.util.Set;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import com.alvavia.models.api.eventinterface.DateRequestInterface;
import com.alvavia.models.api.events.MotorRpm;
import com.alvavia.models.api.requests.AdbEnabledRequest;
import com.alvavia.models.api.requests.DisconnectFromMasterRequest;
import com.alvavia.models.api.requests.FactoryResetRequest;
import com.alvavia.models.api.requests.FilterLifeTime;
import com.alvavia.models.api.requests.GetCo2HistoryRequest;
import com.alvavia.models.api.requests.GetCoHistoryRequest;
import com.alvavia.models.api.requests.GetDeviceStats;
import com.alvavia.models.api.requests.GetDustHistoryRequest;
import com.alvavia.models.api.requests.GetFullDeviceData;
import com.alvavia.models.api.requests.GetHumidHistoryRequest;
import com.alvavia.models.api.requests.GetSensor;
import com.alvavia.models.api.requests.GetTempHistoryRequest;
import com.alvavia.models.api.requests.GetVocHistoryRequest;
import com.alvavia.models.api.requests.LogRtcRequest;
import com.alvavia.models.api.requests.ResetToTest;
import com.alvavia.models.api.requests.StmData;
import com.alvavia.models.api.response.GraphValue;
import com.alvavia.models.commands.JsonType;
import com.alvavia.purifylcd.db.models.CO;
import com.alvavia.purifylcd.db.models.CO2;
import com.alvavia.purifylcd.db.models.Dust;
import com.alvavia.purifylcd.db.models.FilterStatus;
import com.alvavia.purifylcd.db.models.GraphModel;
import com.alvavia.purifylcd.db.models.Humidity;
import com.alvavia.purifylcd.db.models.MasterInfo;
import com.alvavia.purifylcd.db.models.Temperature;
import com.alvavia.purifylcd.db.models.UserPasswordDb;
import com.alvavia.purifylcd.db.models.VOC;
import com.alvavia.purifylcd.events.BoardUpdating;
import com.alvavia.purifylcd.events.DeleteUserData;
import com.alvavia.purifylcd.facade.srp.models.UserDb;
import java.util.Date;

/**
 * The panel's only activity: holds the screens in home_container, the status ring on top of them,
 * and the facades that talk to the board and to the phones.
 */
public class MainActivity extends FragmentActivity {

    public static AirQualityCalculator sCalculator = new AirQualityCalculator();

    public static ModeRequest.Mode mCurrentMode = ModeRequest.Mode.UNDEFINED;

    /**
     * Index = the security code of the API (0 open, 1 WEP, 2 and 3 PSK).
     */
    public static List<String> mSecList = Arrays.asList("Open", "WEP", "WPA", "WPA2");

    /**
     * Slots of the mode slide: manual, off, night, auto.
     */
    public List<ModeModel> parentModes = new ArrayList<>();

    /**
     * Slots of the inner mode slide: silent, low, mid, auto.
     */
    public List<ModeModel> modes = new ArrayList<>();

    private BlurSensorRingView mRing;
    private WebSocketFacadeReWork mWebSocketFacade;
    private BleFacade mBleFacade;
    private NsdFacade mNsdFacade;
    private ConfigurationFacade mConfigurationFacade;

    /**
     * The board link (started in startFacades).
     */
    private UsbCommandFacade mUsbCommandFacade;

    /**
     * A SensorDataTable row is written at most once in this many ms, when all its readings are in.
     */
    private static final long SENSOR_ROW_PERIOD = 60 * 1000;
    private final SensorDataTable mSensorRow = new SensorDataTable();
    private long mSensorRowSaved = -SENSOR_ROW_PERIOD;
    private final Set<Class<?>> mHistoryStarted = new HashSet<>();
    private AirQualityCalculator.Status mLedStatus;

    /**
     * CO points (sCalculator.getCoStatus) of the alarm level: above PurifyApp.CO_UNHEALTHY.
     */
    private static final int CO_ALERT_POINTS = 4;
    private boolean mShowMeOn;
    private boolean mCoAlertOn;
    private boolean mGetAppChecked;
    /**
     * The LED pattern last sent (0 none yet), so each is sent once.
     */
    private int mLedPattern;

    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            postWifiStatus();
        }
    };

    /**
     * The readings phones last got as GetSensor notifications: only changed values are sent again.
     */
    private final GetSensor mSentSensor = new GetSensor();

    private boolean mBoardUpdating;

    private static final long REBOOT_DELAY = 1000;

    private static final long UPDATE_DONE_SHOWN_MS = 10000;
    private AppUpdateFacade mAppUpdateFacade;
    private IncrementalUpdateFacade mIncrementalUpdateFacade;
    private UpdateRequest mCheckedUpdate;

    private static final String NO_BOARD = "No connection to board";
    private static final String NO_REGISTRATION = "No remote registration";
    private static final long SIMULATION_TIMER = 2000;
    /**
     * Sensor value events a simulation posts, in the order of simulationRanges().
     */
    private static final Class<?>[] SIMULATED_VALUES = {DustValue.class, Co2Value.class, VocValue.class,
            CoValue.class, TemperatureValue.class, HumidityValue.class, Light.class};

    private final Handler mApiHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();

    private final Runnable mSimulationRunner = new Runnable() {
        @Override
        public void run() {
            Integer[][] ranges = simulationRanges();
            for (int i = 0; i < SIMULATED_VALUES.length; i++) {
                if (ranges[i][0] != null && ranges[i][1] != null) {
                    int value = ranges[i][0] + mRandom.nextInt(ranges[i][1] - ranges[i][0] + 1);
                    EventBus.getDefault().post(new OnSimulatedData(SIMULATED_VALUES[i], value));
                }
            }
            mApiHandler.postDelayed(this, SIMULATION_TIMER);
        }
    };

    private final Runnable mSilentRunner = new Runnable() {
        @Override
        public void run() {
            applySilentTime(first(SilentDbTime.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        mRing = (BlurSensorRingView) findViewById(R.id.ring);

        parentModes.add(new ModeModel(getString(R.string.mode_manual), ModeRequest.Mode.MANUAL));
        parentModes.add(new ModeModel(getString(R.string.mode_off), ModeRequest.Mode.OFF));
        parentModes.add(new ModeModel(getString(R.string.mode_night), ModeRequest.Mode.SILENT));
        parentModes.add(new ModeModel(getString(R.string.mode_auto), ModeRequest.Mode.AUTO));

        modes.add(new ModeModel(getString(R.string.mode_silent), ModeRequest.Mode.SILENT));
        modes.add(new ModeModel(getString(R.string.mode_low), ModeRequest.Mode.LOW));
        modes.add(new ModeModel(getString(R.string.mode_mid), ModeRequest.Mode.MID));
        modes.add(new ModeModel(getString(R.string.mode_auto), ModeRequest.Mode.AUTO));

        if (getSupportFragmentManager().findFragmentByTag(MainScreenFragment.class.getName()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.home_container, new MainScreenFragment(), MainScreenFragment.class.getName())
                    .commit();
        }
        EventBus.getDefault().register(this);
        startFacades();
        startScreens();
    }

    /**
     * Creates and starts the facades: the board link, the phone servers, and the rest.
     */
    private void startFacades() {
        // board (STM): the "Android up" pin, then the link
        new PinFacade().writePin24On();
        mUsbCommandFacade = UsbCommandFacade_.getInstance_(this);
        mUsbCommandFacade.start();
        // phone API (WebSocket server, sequence ids)
        new SequenceIdHandler().register();
        mWebSocketFacade = new WebSocketFacadeReWork();
        mWebSocketFacade.startServer();
        restoreApiSettings();
        // accounts (SRP)
        new ServerAuthenticationFacade();
        // BLE, NSD, network setup
        mBleFacade = BleFacade_.getInstance_(this);
        mNsdFacade = new NsdFacade(this, WebSocketFacadeReWork.PORT, PurifyApp.getFullBtMac());
        mConfigurationFacade = new ConfigurationFacade(this);
        // updates
        mAppUpdateFacade = new AppUpdateFacade(PurifyApp.getAppVersion(), getApplicationContext());
        mIncrementalUpdateFacade = new IncrementalUpdateFacade();
        showUpdateDoneAfterUpdate();
        if (PurifyApp.checkVersionOnStart()) {
            UpdateRequest check = new UpdateRequest();
            check.setSq(-1);
            EventBus.getDefault().post(check);
        }
        // cloud (SSO / WebRTC)
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        stopScreens();
        if (mUsbCommandFacade != null) {
            mUsbCommandFacade.unbind();
        }
        mWebSocketFacade.unregister();
        mBleFacade.stop();
        mNsdFacade.unregister();
        mConfigurationFacade.unRegister();
        super.onDestroy();
    }

    /**
     * A mode picked on the mode slide (its sound is played there): the board's LED acknowledges.
     */
    public void onChangeSoundLed() {
        if (mUsbCommandFacade != null) {
            mUsbCommandFacade.setLedChangeSettings();
        }
    }

    /**
     * Sends an answer to the client that tag names (WebSocket address, BT MAC or RTC tag).
     */
    public static void postApiEvent(ApiResponseWrapper<? extends MessageSuperObject> wrapper, String tag) {
        wrapper.getResponse().setTag(tag);
        EventBus.getDefault().post(wrapper);
    }

    /**
     * The security of a scanned network as an element of mSecList.
     */
    public static String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities == null ? "" : scanResult.capabilities;
        if (cap.contains("WPA2")) {
            return mSecList.get(3);
        } else if (cap.contains("WPA")) {
            return mSecList.get(2);
        } else if (cap.contains("WEP")) {
            return mSecList.get(1);
        }
        return mSecList.get(0);
    }

    /**
     * A touch restarts the board's countdown to the screen nap.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (mUsbCommandFacade != null) {
            mUsbCommandFacade.setDimmerTimer();
        }
    }

    // The readings reach sCalculator first (priority, on the posting thread), so that the screens,
    // which read it on the main thread, see the new value; each is kept in its history table.

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onDustReading(DustValue value) {
        sCalculator.setDustValue(value);
        mSensorRow.setDust(value.getV() / 100.0);
        onReading(new Dust(), value.getV());
    }

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onCo2Reading(Co2Value value) {
        sCalculator.setCo2(value);
        mSensorRow.setCo2(value.getV());
        onReading(new CO2(), value.getV());
    }

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onCoReading(CoValue value) {
        sCalculator.setCo(value);
        mSensorRow.setCo(value.getV());
        onReading(new CO(), value.getV());
    }

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onVocReading(VocValue value) {
        sCalculator.setVocValue(value);
        mSensorRow.setVoc(value.getV());
        onReading(new VOC(), value.getV());
    }

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onTemperatureReading(TemperatureValue value) {
        sCalculator.setTempValue(value);
        mSensorRow.setTemperature(value.getV() / 100.0);
        onReading(new Temperature(), value.getV());
    }

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onHumidityReading(HumidityValue value) {
        sCalculator.setHumidityValue(value);
        mSensorRow.setHumidity(value.getV() / 100.0);
        onReading(new Humidity(), value.getV());
    }

    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onRpmReading(MotorRpm value) {
        mSensorRow.setRpm(value.getV());
    }

    /**
     * Stores one reading in its history table (nV 1 marks the first row since the start), then
     * sets the board's LED colour and writes the SensorDataTable row when it is due.
     */
    private synchronized <E extends RealmModel & GraphModel & IdInterface> void onReading(E row, int value) {
        row.setV(value);
        row.setD(new Date());
        row.setNew(mHistoryStarted.add(row.getClass()) ? 1 : 0);
        PurifyApp app = (PurifyApp) getApplication();
        app.saveIdModel(row);
        updateBoardLed();
        long now = SystemClock.elapsedRealtime();
        if (now - mSensorRowSaved >= SENSOR_ROW_PERIOD) {
            MainSensor mainSensor = first(MainSensor.class);
            mSensorRow.setCoQ(sCalculator.getCoStatus());
            mSensorRow.setCo2Q(sCalculator.getCo2Status());
            mSensorRow.setDustQ(sCalculator.getDustStatus());
            mSensorRow.setVocQ(sCalculator.getVocStatus());
            mSensorRow.setTempQ(sCalculator.getTempStatus());
            mSensorRow.setHumidQ(sCalculator.getHumidStatus());
            mSensorRow.setMode(mCurrentMode.getValue());
            mSensorRow.setMotorSpeed((int) UsbCommandFacade.sCurrentSpeed);
            mSensorRow.setSelectedSensor(mainSensor == null ? 0 : mainSensor.getSensorMode());
            if (mSensorRow.isFull()) {
                mSensorRow.setDate(PurifyApp.timeFormat.format(new Date()));
                app.saveIdModel(mSensorRow);
                mSensorRow.clear();
                mSensorRowSaved = now;
            }
        }
    }

    /**
     * The board's LED shows the colour of the air-quality status; it is sent when the status
     * changes (and after a mode change), in the LED light state the user chose.
     */
    private void updateBoardLed() {
        AirQualityCalculator.Status status = sCalculator.getLedStatus(first(MainSensor.class));
        if (mUsbCommandFacade != null && status != mLedStatus) {
            mLedStatus = status;
            Light light = PurifyApp.mCashBus.getStickyEvent(Light.class);
            mUsbCommandFacade.setColor(getResources().getColor(status.getLedColor()),
                    light == null ? 100 : brightnessForLux(light.getV()),
                    mCurrentMode.isOff() ? Boolean.TRUE : null, first(LedLightState.class));
        }
    }

    /**
     * A mode from the panel or a phone goes to the board with its speed (fs, else the mode's
     * default, else the current speed) and is kept sticky in mCashBus for the screens; a get (no
     * m) is answered with the current mode.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onModeRequest(ModeRequest request) {
        if (request.isGetTypeRequest()) {
            ModeRequest current = PurifyApp.mCashBus.getStickyEvent(ModeRequest.class);
            request.setM(current == null ? mCurrentMode : current.getM());
            request.setFs(current == null || current.getFs() == null ? UsbCommandFacade.sCurrentSpeed : current.getFs());
        } else {
            ModeRequest.Mode mode = request.getM();
            Byte fs = request.getFs() != null ? request.getFs() : mode.getDefaultFs();
            mCurrentMode = mode;
            if (mUsbCommandFacade != null) {
                mUsbCommandFacade.setMotorSpeed(fs == null ? UsbCommandFacade.sCurrentSpeed : fs, mode);
            }
            PurifyApp.mCashBus.postSticky(request);
            request.setSendNotificationToAll(true);
            mLedStatus = null;
            updateBoardLed();
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * The board (cmd 8) or a phone asks for a reboot: the phone gets its answer first, then the
     * link to the board is ended and the device reboots.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onRebootRequest(RebootRequest request) {
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
        if (mUsbCommandFacade != null) {
            mUsbCommandFacade.sendEndAllCommandWithSTM();
        }
        PurifyApp.reboot();
    }

    /**
     * Starts what the screens need beside the events: the Wi-Fi state for the status icon.
     */
    private void startScreens() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, filter);
        postWifiStatus();
    }

    private void stopScreens() {
        unregisterReceiver(mWifiReceiver);
        ((PurifyApp) getApplication()).stopAlert();
    }

    /**
     * Sticky WifiStatus (the main screen's icon, the device info): connected, and the strength
     * 0 weak, 1 normal, 2 full. Posted when one of them changes.
     */
    private void postWifiStatus() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = network != null && network.isConnected();
        int strength = 0;
        if (connected) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            strength = WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 3);
        }
        WifiStatus last = EventBus.getDefault().getStickyEvent(WifiStatus.class);
        if (last == null || last.isConnected() != connected || last.getStrength() != strength) {
            EventBus.getDefault().postSticky(new WifiStatus(connected, strength));
        }
    }

    /**
     * The overlay on top of the back stack, or null.
     */
    private Fragment topOverlay() {
        FragmentManager manager = getSupportFragmentManager();
        int index = manager.getBackStackEntryCount() - 1;
        return index < 0 ? null : manager.findFragmentByTag(manager.getBackStackEntryAt(index).getName());
    }

    /**
     * The board is in step (sticky, again after each resync): the start sound, the board rows of
     * the device info and, once, the get-app screen. (onCreate has added the main screen.)
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStartMainUI(StartMainUI start) {
        PurifyApp.playStarting();
        EventBus.getDefault().post(new PortMessage());
        showGetAppIfNotSetUp();
    }

    /**
     * Until a phone has set the purifier up (registered its account), the panel asks for the
     * phone app; a phone that connects clears it (ClearGetAppScreen).
     */
    private void showGetAppIfNotSetUp() {
        if (mGetAppChecked) {
            return;
        }
        mGetAppChecked = true;
        long users;
        try (Realm realm = Realm.getDefaultInstance()) {
            users = realm.where(UserDb.class).count();
        }
        if (users == 0 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showOverlay(new GetAppDialogFragment());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneClients(MobileClients clients) {
        if (clients.isAny()) {
            EventBus.getDefault().post(new ClearGetAppScreen());
        }
    }

    /**
     * The serial port opened: the device info shows the board rows again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSerialPortOpen(SerialPortOpen open) {
        EventBus.getDefault().post(new PortMessage());
    }

    /**
     * A phone asks for the pairing key: NumberFragment shows it until the key is entered (the
     * fragment checks it) or DismissKey.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowKeyRequest(ShowKeyRequest request) {
        if (getSupportFragmentManager().findFragmentByTag(NumberFragment.class.getName()) == null) {
            showOverlay(new NumberFragment());
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissKeyRequest(DismissKeyRequest request) {
        closeOverlay(NumberFragment.class);
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * "Find me": the notify screen and the bell; the screen's RingEffect turns on the ring's and
     * the LED's notify effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyRequest(NotifyRequest request) {
        if (getSupportFragmentManager().findFragmentByTag(NotifyFragment.class.getName()) == null) {
            showOverlay(new NotifyFragment());
        }
        PurifyApp.playBicycle();
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * A board error (motor jam) or a failed update: the error screen, or its text changed when it
     * is already on top. (DownloadDialogFragment closes itself on a DownloadInstallError first.)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorMessage(ErrorMessage error) {
        Fragment top = topOverlay();
        if (top instanceof ErrorDialogFragment) {
            ((ErrorDialogFragment) top).changeError(error.getMsg());
        } else {
            showOverlay(ErrorDialogFragment.newInstance(error.getMsg()));
        }
    }

    /**
     * The board's firmware is written: the updating screen while it lasts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBoardUpdating(BoardUpdating updating) {
        Fragment shown = getSupportFragmentManager().findFragmentByTag(UpdatingDialogFragment.class.getName());
        if (!updating.isUpdating()) {
            closeOverlay(UpdatingDialogFragment.class);
        } else if (shown instanceof UpdatingDialogFragment) {
            ((UpdatingDialogFragment) shown).changeMessage(updating.getMsg());
        } else {
            showOverlay(UpdatingDialogFragment.newInstance(updating.getMsg()));
        }
    }

    /**
     * The board's button held: "hold to reset" until it is let go.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStmButtonPressed(StmButtonPressedEvent event) {
        if (event.isPressed()) {
            showFactoryScreen();
        } else {
            closeOverlay(FactoryFragment.class);
        }
    }

    /**
     * A phone's factory reset (done by onFactoryReset) shows the reset screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFactoryResetScreen(FactoryResetRequest request) {
        if (request.isRequest()) {
            showFactoryScreen();
        }
    }

    private void showFactoryScreen() {
        if (getSupportFragmentManager().findFragmentByTag(FactoryFragment.class.getName()) == null) {
            showOverlay(new FactoryFragment());
        }
    }

    /**
     * The ring follows the air-quality status (the readings are in sCalculator already).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRingStatus(DustValue value) {
        mRing.setStatus(sCalculator.getStatus());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRingStatus(Co2Value value) {
        mRing.setStatus(sCalculator.getStatus());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRingStatus(VocValue value) {
        mRing.setStatus(sCalculator.getStatus());
    }

    /**
     * The screens' effects (their flags are shared): notify turns the ring's "show me" rainbow,
     * error the error colour, update or download the updating colour; with none left the ring
     * shows the status again. The board's LED pattern follows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRingEffect(RingEffect effect) {
        if (effect.isNotify() != mShowMeOn) {
            mShowMeOn = effect.isNotify();
            if (mShowMeOn) {
                mRing.startShowMeEffect();
            } else {
                mRing.stopShowMeEffect();
            }
        }
        if (effect.isError()) {
            mRing.showErrorEffect();
        } else if (effect.isUpdate() || effect.isDownload()) {
            mRing.showUpdatingEffect();
        } else if (!mShowMeOn) {
            mRing.stopEffect();
            mRing.setStatus(sCalculator.getStatus());
        }
        setLedPattern(effect);
    }

    /**
     * LED patterns: notify, updating, CO alert, else the main pattern (the status colour).
     */
    private void setLedPattern(RingEffect effect) {
        if (mUsbCommandFacade == null) {
            return;
        }
        int pattern = effect.isNotify() ? 0x06 : effect.isUpdate() || effect.isDownload() ? 0x08 : mCoAlertOn ? 0x09 : 0x04;
        if (pattern == mLedPattern) {
            return;
        }
        mLedPattern = pattern;
        if (pattern == 0x06) {
            mUsbCommandFacade.setLedNotify();
        } else if (pattern == 0x08) {
            mUsbCommandFacade.setLedUpdating();
        } else if (pattern == 0x09) {
            mUsbCommandFacade.setLedCoAlert();
        } else {
            mUsbCommandFacade.setLedMain();
        }
    }

    /**
     * CO at the alarm level (sCalculator already has the reading) sounds the alert loop and sets
     * the LED's CO alert until it falls back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoAlert(CoValue value) {
        boolean alert = sCalculator.getCoStatus() >= CO_ALERT_POINTS;
        if (alert != mCoAlertOn) {
            mCoAlertOn = alert;
            if (alert) {
                ((PurifyApp) getApplication()).playAlert();
            } else {
                ((PurifyApp) getApplication()).stopAlert();
            }
            setLedPattern(new RingEffect());
        }
    }

    /**
     * A tile tapped on the sensor page, or a phone, picks the main sensor: it is kept as MainSensor
     * (the main screen and the sensor page read it); a phone's get or set is answered.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMainSensorRequest(MainSensorRequest request) {
        if (request.getS() != null) {
            ((PurifyApp) getApplication()).replace(new MainSensor(request.getS()));
            request.setSendNotificationToAll(true);
        } else {
            try (Realm realm = Realm.getDefaultInstance()) {
                MainSensor sensor = realm.where(MainSensor.class).findFirst();
                request.setS(sensor == null ? 0 : sensor.getSensorMode());
            }
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Fills the readings from the last values the board posted (sticky cache) and the calculator.
     */
    private static GetSensor fillSensor(GetSensor sensor) {
        CoValue co = PurifyApp.mCashBus.getStickyEvent(CoValue.class);
        TemperatureValue tp = PurifyApp.mCashBus.getStickyEvent(TemperatureValue.class);
        HumidityValue hd = PurifyApp.mCashBus.getStickyEvent(HumidityValue.class);
        Co2Value c2 = PurifyApp.mCashBus.getStickyEvent(Co2Value.class);
        VocValue vc = PurifyApp.mCashBus.getStickyEvent(VocValue.class);
        DustValue dl = PurifyApp.mCashBus.getStickyEvent(DustValue.class);
        Light lx = PurifyApp.mCashBus.getStickyEvent(Light.class);
        MotorRpm rm = PurifyApp.mCashBus.getStickyEvent(MotorRpm.class);
        sensor.co = co == null ? null : co.getV();
        sensor.tp = tp == null ? null : tp.getV();
        sensor.hd = hd == null ? null : hd.getV();
        sensor.c2 = c2 == null ? null : c2.getV();
        sensor.vc = vc == null ? null : vc.getV();
        sensor.dl = dl == null ? null : dl.getV();
        sensor.lx = lx == null ? null : lx.getV();
        sensor.rm = rm == null ? null : rm.getV();
        sensor.aq = sCalculator.getStatus().getPercent();
        sensor.dP = sCalculator.getDustPercentFromMax();
        sensor.vP = sCalculator.getVocPercentFromMax();
        sensor.cP = sCalculator.getCoPercentFromMax();
        sensor.c2P = sCalculator.getCo2PercentFromMax();
        return sensor;
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGetSensor(GetSensor request) {
        fillSensor(request).et = (int) (System.currentTimeMillis() / 1000);
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * A new reading from the board: the values that changed go to every phone as a notification.
     */
    private void notifySensorChange() {
        GetSensor changed = fillSensor(new GetSensor());
        synchronized (mSentSensor) {
            mSentSensor.checkEqualsAddNew(changed);
        }
        if (PurifyApp.gson.toJsonTree(changed).getAsJsonObject().size() > 1) {
            changed.et = (int) (System.currentTimeMillis() / 1000);
            EventBus.getDefault().post(new ApiResponseWrapper<>(changed));
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onCoForPhones(CoValue value) {
        notifySensorChange();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onTemperatureForPhones(TemperatureValue value) {
        notifySensorChange();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onHumidityForPhones(HumidityValue value) {
        notifySensorChange();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onCo2ForPhones(Co2Value value) {
        notifySensorChange();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onVocForPhones(VocValue value) {
        notifySensorChange();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onDustForPhones(DustValue value) {
        notifySensorChange();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onLightForPhones(Light value) {
        notifySensorChange();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onRpmForPhones(MotorRpm value) {
        notifySensorChange();
    }

    /**
     * History of one sensor: p (MINUTES, HOURS, DAYS) with the count c, or else the date range with
     * at most c values; the values go back in v.
     */
    private <E extends RealmModel & GraphModel> void answerHistory(final MessageSuperObject request, final DateRequestInterface history, Class<E> clazz) {
        Action1<List<GraphValue>> answer = new Action1<List<GraphValue>>() {
            @Override
            public void call(List<GraphValue> values) {
                history.setV(values);
                postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            }
        };
        PurifyApp app = (PurifyApp) getApplication();
        Integer p = history.getP();
        int count = history.getC() == null ? 0 : history.getC();
        if (p != null && p == JsonType.MINUTES) {
            app.showMinutes(count, clazz, answer);
        } else if (p != null && p == JsonType.HOURS) {
            app.showHours(count, clazz, answer);
        } else if (p != null && p == JsonType.DAYS) {
            app.showDays(count, clazz, answer);
        } else {
            app.filterDataByDate(history.getFd(), history.getTd(), history.getC(), clazz, answer);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onVocHistory(GetVocHistoryRequest request) {
        answerHistory(request, request, VOC.class);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDustHistory(GetDustHistoryRequest request) {
        answerHistory(request, request, Dust.class);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCo2History(GetCo2HistoryRequest request) {
        answerHistory(request, request, CO2.class);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onTempHistory(GetTempHistoryRequest request) {
        answerHistory(request, request, Temperature.class);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onHumidHistory(GetHumidHistoryRequest request) {
        answerHistory(request, request, Humidity.class);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCoHistory(GetCoHistoryRequest request) {
        answerHistory(request, request, CO.class);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onBoardUpdatingForPhones(BoardUpdating updating) {
        mBoardUpdating = updating.isUpdating();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFullDeviceData(GetFullDeviceData request) {
        try (Realm realm = Realm.getDefaultInstance()) {
            postApiEvent(new ApiResponseWrapper<>(((PurifyApp) getApplication()).getFullDeviceData(mBoardUpdating,
                    realm.where(MasterInfo.class).findFirst(), realm.where(UserPasswordDb.class).findFirst())), request.getTag());
        } catch (Exception e) {
            request.setRmsg(e.getMessage());
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStmData(StmData request) {
        postApiEvent(new ApiResponseWrapper<>(new StmData(UsbCommandFacade.sProductId, UsbCommandFacade.stmHwv, UsbCommandFacade.stmFwMajor,
                UsbCommandFacade.stmFwMinor, UsbCommandFacade.coHwConf, UsbCommandFacade.coPcbVers,
                UsbCommandFacade.coFwMajor, UsbCommandFacade.coFwMinor, UsbCommandFacade.coCalib)), request.getTag());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRangeRequest(RangeRequest request) {
        request.setValues(UsbCommandFacade.sProductId);
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * The counters the board keeps (read again with each status poll): working time, m³ of air
     * filtered, µg of dust captured.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetDeviceStats(GetDeviceStats request) {
        if (mUsbCommandFacade != null) {
            mUsbCommandFacade.getDeviceStats();
        }
        postApiEvent(new ApiResponseWrapper<>(request.setGt(UsbCommandFacade.sCurrentGlobalUptime)
                .setAf(UsbCommandFacade.sCurrentM3Counter).setDc(UsbCommandFacade.sCurrentUgCounter)), request.getTag());
    }

    /**
     * Filter time: a get answers the board's filter counter; rt resets it. Kept as FilterStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFilterLifeTime(FilterLifeTime request) {
        if (mUsbCommandFacade != null) {
            if (request.getRt() != null) {
                mUsbCommandFacade.resetFilter();
                request.setSendNotificationToAll(true);
            } else {
                mUsbCommandFacade.getFilterTime();
            }
        }
        request.setM(UsbCommandFacade.sCurrentFilterUptime);
        ((PurifyApp) getApplication()).replace(new FilterStatus(request.getM(), new Date()));
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * The support zip goes back as bytes, sent in binary chunks.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLogRtc(final LogRtcRequest request) {
        PurifyApp.getSupportZip(new Action1<byte[]>() {
            @Override
            public void call(byte[] bytes) {
                request.setByteFinalMessageToSend(bytes);
                postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            }
        }, null);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onDisconnectFromMaster(DisconnectFromMasterRequest request) {
        WebSocketFacadeReWork.deleteMyMaster();
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Back to factory state: the board's settings and statistics, then the user data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFactoryReset(FactoryResetRequest request) {
        if (mUsbCommandFacade != null) {
            mUsbCommandFacade.resetSettings();
            mUsbCommandFacade.resetFactoryStatistics();
        }
        EventBus.getDefault().post(new DeleteUserData());
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Deletes what users gave the device (accounts, password, cloud owner, master, homes and rooms,
     * location) and reboots once the answers are out.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onDeleteUserData(DeleteUserData event) {
        PurifyApp app = (PurifyApp) getApplication();
        app.delete(UserDb.class);
        app.delete(UserPasswordDb.class);
        app.delete(WebRtcRegistrationInfo.class);
        app.delete(MasterInfo.class);
        app.delete(SaveDbRoomsRequest.class);
        app.delete(DbHome.class);
        app.delete(DbRoom.class);
        app.delete(GeoData.class);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                PurifyApp.reboot();
            }
        }, REBOOT_DELAY);
    }

    /**
     * Back to the factory test: the board gets the factory image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetToTest(ResetToTest request) {
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
        if (mUsbCommandFacade != null) {
            mUsbCommandFacade.updateToFactoryHex();
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onAdbEnabled(AdbEnabledRequest request) {
        if (request.getEnabled() != 0) {
            PurifyApp.startAdb();
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * UPDATE from a phone, the board's button (sq -1, ua on a long press) or the update screen
     * (sq -1, ua): checks the app, then the system, and answers ca/na/cs/ns. A plain check shows a
     * found update on UpdateIsAvailableFragment; ua starts the app's download (from the panel
     * itself, the system's when only that is newer), us the system's, under DownloadDialogFragment.
     */
    @Subscribe
    public void onUpdateRequest(UpdateRequest request) {
        mCheckedUpdate = request;
        mAppUpdateFacade.checkVersion(request, new Action1<UpdateRequest>() {
            @Override
            public void call(UpdateRequest appChecked) {
                mIncrementalUpdateFacade.checkVersion(appChecked, new Action1<UpdateRequest>() {
                    @Override
                    public void call(final UpdateRequest checked) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onUpdateChecked(checked);
                            }
                        });
                    }
                });
            }
        });
    }

    private void onUpdateChecked(UpdateRequest request) {
        boolean ua = Boolean.TRUE.equals(request.getUa());
        boolean app = ua && request.hasAppUpdate();
        boolean system = !app && request.hasSystemUpdate()
                && (Boolean.TRUE.equals(request.getUs()) || (ua && Integer.valueOf(-1).equals(request.getSq())));
        if (app) {
            mAppUpdateFacade.update();
        } else if (system) {
            mIncrementalUpdateFacade.update();
        }
        if (app || system) {
            showOverlay(new DownloadDialogFragment());
        } else if (!ua && !Boolean.TRUE.equals(request.getUs()) && request.hasAnyUpdate()) {
            showOverlay(new UpdateIsAvailableFragment());
            PurifyApp.playIndicator();
        }
        answerUpdate(request, null);
    }

    /**
     * A check that could not reach its server answers the request being checked with an error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCheckFailed(UpdateCheckFailed failed) {
        if (mCheckedUpdate != null) {
            answerUpdate(mCheckedUpdate, "Update check failed");
        }
    }

    private void answerUpdate(UpdateRequest request, String error) {
        if (request == mCheckedUpdate) {
            mCheckedUpdate = null;
        }
        // sq -1 comes from the panel itself (board button, update screen): nobody to answer.
        if (request.isRequest() && !Integer.valueOf(-1).equals(request.getSq())) {
            request.setRmsg(error);
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
        }
    }

    /**
     * CHANNEL: sets the update channel the checks use when ch is given; answers the channel in use.
     */
    @Subscribe
    public void onChannelRequest(ChannelRequest request) {
        if (request.getCh() != null) {
            PurifyApp.setChannel(request.getCh());
            request.setSendNotificationToAll(true);
        }
        request.setCh(PurifyApp.getDownloadChannel());
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * UPDATING: p is the percentage of the app or system update being downloaded, -1 when none is.
     */
    @Subscribe
    public void onUpdatingStatus(UpdatingStatus status) {
        DownloadProgress progress = PurifyApp.mCashBus.getStickyEvent(DownloadProgress.class);
        boolean updating = mAppUpdateFacade.isDownloading || mIncrementalUpdateFacade.isDownloading;
        status.setP(updating && progress != null ? (int) progress.getProgress() : -1);
        postApiEvent(new ApiResponseWrapper<>(status), status.getTag());
    }

    /**
     * First start after an update: UpdateDoneFragment for a while; the flag is cleared.
     */
    private void showUpdateDoneAfterUpdate() {
        if (PurifyApp.isFirstLaunchAfterUpdate()) {
            PurifyApp.setWasUpdate(false);
            showOverlay(new UpdateDoneFragment());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeOverlay(UpdateDoneFragment.class);
                }
            }, UPDATE_DONE_SHOWN_MS);
        }
    }

    private static <E extends RealmModel> E first(Class<E> clazz) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(clazz).findFirst();
        }
    }

    /**
     * After a restart: the saved silent time is scheduled again and the saved room is shown.
     */
    private void restoreApiSettings() {
        SilentDbTime time = first(SilentDbTime.class);
        if (time != null) {
            applySilentTime(time);
        }
        SaveDbRoomsRequest rooms = first(SaveDbRoomsRequest.class);
        if (rooms != null) {
            HrRequest saved = new HrRequest(rooms.getSh(), rooms.getSr(), toHomes(rooms.getP()), rooms.getRev());
            Room room = saved.getCurrentRoom();
            EventBus.getDefault().postSticky(new RoomNameEvent(room == null ? null : room.getN()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetMotorDimming(SetMotorDimming request) {
        if (mUsbCommandFacade == null) {
            request.setRmsg(NO_BOARD);
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            return;
        }
        mUsbCommandFacade.setMotorDimming(request.d);
        request.setSendNotificationToAll(true);
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetMotorFrequency(SetMotorFrequency request) {
        if (mUsbCommandFacade == null) {
            request.setRmsg(NO_BOARD);
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            return;
        }
        mUsbCommandFacade.setMotorFrequency(request.f);
        request.setSendNotificationToAll(true);
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * s 1 starts posting a random value within the board model's sensor ranges for each sensor
     * every SIMULATION_TIMER ms (UsbCommandFacade.onSimulatedData posts them as readings); s 0
     * stops it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSimulateSensors(SimulateSensors request) {
        mApiHandler.removeCallbacks(mSimulationRunner);
        request.setSendNotificationToAll(true);
        if (request.isS()) {
            mApiHandler.post(mSimulationRunner);
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    private static Integer[][] simulationRanges() {
        RangeRequest range = new RangeRequest();
        range.setValues(UsbCommandFacade.sProductId);
        return new Integer[][]{{range.getDln(), range.getDlx()}, {range.getC2n(), range.getC2x()},
                {range.getVcn(), range.getVcx()}, {range.getCon(), range.getCox()}, {range.getTpn(), range.getTpx()},
                {range.getHdn(), range.getHdx()}, {range.getLxn(), range.getLxx()}};
    }

    /**
     * Without AutoLight the light is automatic, as in DayDreamService.
     */
    private static boolean isLcdLightAuto() {
        AutoLight autoLight = first(AutoLight.class);
        return autoLight == null || autoLight.isAuto();
    }

    /**
     * Brightness percent for an ambient light: 5 in the dark, rising to 100 at 500 lux.
     */
    private static int brightnessForLux(int lux) {
        return Math.min(100, 5 + lux * 95 / 500);
    }

    /**
     * Get (p and a unset): the screen brightness in percent and the automatic flag. a 1: automatic,
     * the brightness follows the light sensor; otherwise p sets the brightness and ends automatic.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBrightnessRequest(BrightnessRequest request) {
        PurifyApp app = (PurifyApp) getApplication();
        if (request.getP() == null && request.isA() == null) {
            request.setP((int) Math.round(app.getBrightness() * 100 / 255.0));
            request.setA(isLcdLightAuto());
        } else if (request.isA() != null && request.isA()) {
            app.replace(new AutoLight(true));
            request.setSendNotificationToAll(true);
            Light light = PurifyApp.mCashBus.getStickyEvent(Light.class);
            if (light != null) {
                onLightLevel(light);
            }
        } else {
            app.replace(new AutoLight(false));
            request.setSendNotificationToAll(true);
            if (request.getP() != null) {
                PurifyApp.sEndBrightness = request.getP();
                app.setBrightness(request.getP(), false);
            }
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Automatic light: each ambient light reading sets the screen brightness.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLightLevel(Light light) {
        if (isLcdLightAuto()) {
            int percent = brightnessForLux(light.getV());
            PurifyApp.sEndBrightness = percent;
            ((PurifyApp) getApplication()).setBrightness(percent, false);
        }
    }

    /**
     * Get (a and p unset), or set the status LED: a 1 automatic, else p the light level; the
     * board gets the air quality colour again at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLedLightStateRequest(LedLightStateRequest request) {
        if (request.getA() == null && request.getP() == null) {
            LedLightState state = first(LedLightState.class);
            if (state == null) {
                state = new LedLightState();
            }
            request.setA(state.isAuto() ? 1 : 0);
            request.setP(state.getLightLevel());
        } else {
            LedLightState state = new LedLightState(request.getP(), request.getA() != null && request.getA() == 1);
            ((PurifyApp) getApplication()).replace(state);
            request.setSendNotificationToAll(true);
            mLedStatus = null;
            updateBoardLed();
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * e true: the LED shows the setup pattern; false: back to the main pattern; unset: get.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLedSetupRequest(LedSetupRequest request) {
        if (mUsbCommandFacade == null) {
            request.setRmsg(NO_BOARD);
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            return;
        }
        if (request.isE() == null) {
            request.setE(mUsbCommandFacade.isSetupMode());
        } else if (request.isE()) {
            mUsbCommandFacade.setLedSetup();
            request.setSendNotificationToAll(true);
        } else {
            mUsbCommandFacade.setLedMain();
            request.setSendNotificationToAll(true);
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoundRequest(SoundRequest request) {
        PurifyApp app = (PurifyApp) getApplication();
        if (request.getLv() == null) {
            request.setLv(app.getSoundLevel());
        } else {
            app.setSoundLevel(request.getLv());
            request.setSendNotificationToAll(true);
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * fr and to are minutes of the day (local time); the range may pass midnight. on 0 removes the
     * silent time; all unset: get.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSilentTime(SilentTime request) {
        PurifyApp app = (PurifyApp) getApplication();
        if (request.getFr() == null && request.getTo() == null && request.getOn() == null) {
            SilentDbTime time = first(SilentDbTime.class);
            request.setOn(time == null ? 0 : 1);
            if (time != null) {
                request.setFr(time.getTimeFrom());
                request.setTo(time.getTimeTo());
            }
        } else if (request.getOn() != null && request.getOn() == 0) {
            app.delete(SilentDbTime.class);
            applySilentTime(null);
            request.setSendNotificationToAll(true);
        } else if (request.getFr() == null || request.getTo() == null) {
            request.setRmsg(NameValidator.MANDATORY_FIELDS);
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            return;
        } else {
            SilentDbTime time = new SilentDbTime(request.getFr(), request.getTo());
            app.replace(time);
            request.setOn(1);
            applySilentTime(time);
            request.setSendNotificationToAll(true);
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Silent or normal mode for the current time, and the next switch scheduled; null: normal mode.
     */
    private void applySilentTime(SilentDbTime time) {
        PurifyApp app = (PurifyApp) getApplication();
        mApiHandler.removeCallbacks(mSilentRunner);
        boolean silentNow = false;
        if (time != null) {
            Calendar now = Calendar.getInstance();
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int from = time.getTimeFrom();
            int to = time.getTimeTo();
            silentNow = from <= to ? minute >= from && minute < to : minute >= from || minute < to;
            long delay = (((silentNow ? to : from) - minute) % 1440 + 1440) % 1440;
            if (delay == 0) {
                delay = 1440;
            }
            mApiHandler.postDelayed(mSilentRunner, (delay * 60 - now.get(Calendar.SECOND)) * 1000L);
        }
        if (silentNow) {
            app.setSilentTimeMode();
        } else {
            app.setNormalTimeMode();
        }
        EventBus.getDefault().postSticky(new SilentModeEvent(time != null));
    }

    /**
     * im true: values in °F (the property set), false: °C (cleared); unset: get.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValueDisplayChangeRequest(ValueDisplayChangeRequest request) {
        if (request.getImValue() == null) {
            request.setIm(PurifyApp.isImperialMeasureSelected());
        } else {
            SystemProperties.set(PurifyApp.VALUE_MEASURE_DISPLAY, request.getImValue() ? "1" : "");
            request.setSendNotificationToAll(true);
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Sets (or gets) the screen saver variant; a running DayDreamService re-reads it on a request
     * without v. That request has no tag, as no client sent it, and is not answered here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDreamVariantRequest(DreamVariantRequest request) {
        if (request.getTag() == null) {
            return;
        }
        if (request.getV() == null) {
            request.setV(PurifyApp.getDreamVariant());
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
        } else {
            PurifyApp.setDreamVariant(request.getV());
            request.setSendNotificationToAll(true);
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            DreamVariantRequest refresh = new DreamVariantRequest();
            refresh.setSq(0);
            EventBus.getDefault().post(refresh);
        }
    }

    /**
     * tZ: time zone id, uT: unix time in seconds; both unset: get.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeRequest(TimeRequest request) {
        if (request.getTimeZoneId() == null && request.getUnixTime() == null) {
            request.setTimeZone(TimeZone.getDefault().getID());
            request.setUnixTime(System.currentTimeMillis() / 1000L);
        } else {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            request.setSendNotificationToAll(true);
            if (request.getTimeZoneId() != null) {
                alarmManager.setTimeZone(request.getTimeZoneId());
            }
            if (request.getUnixTime() != null) {
                alarmManager.setTime(request.getUnixTime() * 1000L);
            }
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Homes and rooms: p unset gets the saved ones (a default home the first time); otherwise the
     * names are checked and the homes saved, and the selected room's name is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHrRequest(HrRequest request) {
        PurifyApp app = (PurifyApp) getApplication();
        if (request.isGetTypeRequest()) {
            SaveDbRoomsRequest saved = first(SaveDbRoomsRequest.class);
            if (saved != null) {
                request.setSh(saved.getSh());
                request.setSr(saved.getSr());
                request.setRev(saved.getRev());
                request.setP(toHomes(saved.getP()));
            } else {
                request.initializeHomesIfEmpty();
                app.replace(toDbRooms(request));
            }
        } else {
            SaveDbRoomsRequest rooms = toDbRooms(request);
            String error = NameValidator.validateHomeRoomRequest(rooms);
            if (error != null) {
                request.setRmsg(error);
                postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
                return;
            }
            app.replace(rooms);
            request.setSendNotificationToAll(true);
            Room room = request.getCurrentRoom();
            EventBus.getDefault().postSticky(new RoomNameEvent(room == null ? null : room.getN()));
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    private static SaveDbRoomsRequest toDbRooms(HrRequest request) {
        RealmList<DbHome> homes = new RealmList<>();
        for (Home home : request.getP()) {
            RealmList<DbRoom> rooms = new RealmList<>();
            if (home.getR() != null) {
                for (Room room : home.getR()) {
                    rooms.add(new DbRoom(room.getN(), room.getUid()));
                }
            }
            homes.add(new DbHome(home.getN(), rooms, home.getUid()));
        }
        SaveDbRoomsRequest saved = new SaveDbRoomsRequest(request.getSh(), request.getSr(), homes);
        saved.setRev(request.getRev());
        return saved;
    }

    private static List<Home> toHomes(List<DbHome> dbHomes) {
        List<Home> homes = new ArrayList<>();
        if (dbHomes != null) {
            for (DbHome dbHome : dbHomes) {
                List<Room> rooms = new ArrayList<>();
                if (dbHome.getR() != null) {
                    for (DbRoom dbRoom : dbHome.getR()) {
                        rooms.add(new Room(dbRoom.getN(), dbRoom.getUid()));
                    }
                }
                homes.add(new Home(dbHome.getN(), rooms, dbHome.getUid()));
            }
        }
        return homes;
    }

    /**
     * Sets the device's place (GeoData); all unset: get.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGeoSetRequest(GeoSetRequest request) {
        if (request.getLt() == null && request.getLn() == null && request.getLc() == null && request.getLg() == null) {
            GeoData geo = first(GeoData.class);
            if (geo != null) {
                request.setLt(geo.getLat());
                request.setLn(geo.getLon());
                request.setLc(geo.getLca());
                request.setLg(geo.getLng());
            }
        } else {
            ((PurifyApp) getApplication()).replace(new GeoData(request.getLt(), request.getLn(), request.getLc(), request.getLg()));
            request.setSendNotificationToAll(true);
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Weather a phone sends is kept as the sticky WeatherData the outside weather page and the
     * screen saver show, with the place of the GeoData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetWeatherData(GetWeatherData request) {
        GeoData geo = first(GeoData.class);
        EventBus.getDefault().postSticky(new WeatherData(request, geo == null ? null : geo.getLca(), geo == null ? null : geo.getLng()));
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * The cloud owner of the device (WebRtcRegistrationInfo); o unset: get. Setting needs an
     * existing registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteOwnerRequest(RemoteOwnerRequest request) {
        WebRtcRegistrationInfo info = first(WebRtcRegistrationInfo.class);
        if (request.getO() == null) {
            request.setO(info == null ? null : info.getOwnerId());
        } else if (info == null) {
            request.setRmsg(NO_REGISTRATION);
            postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
            return;
        } else {
            info.setOwnerId(request.getO());
            ((PurifyApp) getApplication()).replace(info);
            request.setSendNotificationToAll(true);
        }
        postApiEvent(new ApiResponseWrapper<>(request), request.getTag());
    }

    /**
     * Adds an overlay on top of the main screen, with its class name as tag and back stack name.
     */
    public void showOverlay(Fragment fragment) {
        String name = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(name)
                .add(R.id.home_container, fragment, name)
                .commitAllowingStateLoss();
    }

    /**
     * Removes the overlay of the given class when it is shown (or still being added).
     */
    public void closeOverlay(Class<? extends Fragment> clazz) {
        FragmentManager manager = getSupportFragmentManager();
        manager.executePendingTransactions();
        if (manager.findFragmentByTag(clazz.getName()) != null) {
            manager.popBackStackImmediate(clazz.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
