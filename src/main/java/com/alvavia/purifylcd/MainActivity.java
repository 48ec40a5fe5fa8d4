package com.alvavia.purifylcd;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.alvavia.models.api.requests.MainSensorRequest;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.MainSensor;
import com.alvavia.purifylcd.db.models.ModeModel;
import com.alvavia.purifylcd.facade.WebSocketFacadeReWork;
import com.alvavia.purifylcd.fragment.MainScreenFragment;
import com.alvavia.purifylcd.sequence.SequenceIdHandler;
import com.alvavia.purifylcd.util.AirQualityCalculator;
import com.alvavia.purifylcd.views.BlurSensorRingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
    }

    /**
     * Creates and starts the facades: the board link, the phone servers, and the rest.
     */
    private void startFacades() {
        // board (STM)
        // phone API (WebSocket server, sequence ids)
        new SequenceIdHandler().register();
        mWebSocketFacade = new WebSocketFacadeReWork();
        mWebSocketFacade.startServer();
        // accounts (SRP)
        // BLE, NSD, network setup
        // updates
        // cloud (SSO / WebRTC)
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onChangeSoundLed() {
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

    // ---- board (STM) events ----

    // ---- screens and overlays ----

    /**
     * A tile tapped on the sensor page, or a phone, picks the main sensor: it is kept as MainSensor
     * (the main screen and the sensor page read it); a phone's get or set is answered.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMainSensorRequest(MainSensorRequest request) {
        if (request.getS() != null) {
            ((PurifyApp) getApplication()).replace(new MainSensor(request.getS()));
        } else {
            try (Realm realm = Realm.getDefaultInstance()) {
                MainSensor sensor = realm.where(MainSensor.class).findFirst();
                request.setS(sensor == null ? 0 : sensor.getSensorMode());
            }
        }
        if (request.isRequest()) {
            EventBus.getDefault().post(new ApiResponseWrapper<>(request));
        }
    }

    // ---- phone API requests ----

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
     * Removes the overlay of the given class when it is shown.
     */
    public void closeOverlay(Class<? extends Fragment> clazz) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(clazz.getName()) != null) {
            manager.popBackStackImmediate(clazz.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
