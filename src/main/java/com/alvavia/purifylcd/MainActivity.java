package com.alvavia.purifylcd;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.models.api.requests.MessageSuperObject;
import com.alvavia.purifylcd.db.models.ModeModel;
import com.alvavia.purifylcd.fragment.MainScreenFragment;
import com.alvavia.purifylcd.util.AirQualityCalculator;
import com.alvavia.purifylcd.views.BlurSensorRingView;

import org.greenrobot.eventbus.EventBus;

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
