/*
 * Drives a hardware test session with the board through UsbCommandFacade and reports progress as
 * action-only broadcasts. onCreate registers a receiver for MOTOR_START_TEST and
 * LED_CHANGE_REQUEST, sends SERIAL_SERVICE_LAUNCHED, subscribes to EventBus and starts the facade.
 * EventBus events from the board (serial open, version checks, light, proximity, CO2, dust, RPM)
 * are translated into the action strings below. The motor test is a two-phase cycle across the
 * receiver and onRpm guarded by a 10 s timeout, and LED requests are stored and replayed every
 * second until onDestroy clears both handlers.
 */
package com.alvavia.purifylcd.devicetest.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;
import android.support.annotation.Nullable;

import com.alvavia.models.api.events.Co2Value;
import com.alvavia.models.api.events.DustValue;
import com.alvavia.models.api.events.Light;
import com.alvavia.models.api.events.MotorRpm;
import com.alvavia.models.api.requests.ModeRequest;
import com.alvavia.purifylcd.R;
import com.alvavia.purifylcd.events.BoardUpdating;
import com.alvavia.purifylcd.events.OnProximityInteraction;
import com.alvavia.purifylcd.events.SerialPortOpen;
import com.alvavia.purifylcd.events.StartMainUI;
import com.alvavia.purifylcd.events.StmCheckIfUpdateNeeded;
import com.alvavia.purifylcd.facade.UsbCommandFacade;
import com.alvavia.purifylcd.logger.Logger;
import com.alvavia.purifylcd.register.RegisterConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StmCommunicationTestService extends Service {

    /**
     * Action names sent by sendBroadcast; the test UI must listen for these exact strings.
     */
    private static final String SERIAL_SERVICE_LAUNCHED = "SERIAL_SERVICE_LAUNCHED";
    private static final String SERIAL_OPEN = "SERIAL_OPEN";
    private static final String STM_NOT_UP_TO_DATE = "STM_NOT_UP_TO_DATE";
    private static final String STM_UP_TO_DATE = "STM_UP_TO_DATE";
    private static final String LIGHT_VERSION = "LIGHT_VERSION";
    private static final String BASE_VERSION = "BASE_VERSION";

    private static final String MOTOR_START_TEST = "MOTOR_START_TEST";
    private static final String LED_CHANGE_REQUEST = "LED_CHANGE_REQUEST";
    private static final String MOTOR_TEST_FAIL = "MOTOR_TEST_FAIL";
    private static final String PROXIMITY = "PROXIMITY";
    private static final String MAX_LIGHT = "MAX_LIGHT";
    private static final String LIGHT_CHANGE = "LIGHT_CHANGE";
    private static final String CO2_EVENT = "CO2_EVENT";
    private static final String DUST_EVENT = "DUST_EVENT";

    private static final String MOTOR_TEST_SUCCESS = "MOTOR_TEST_SUCCESS";
    /**
     * Extra keys read from a LED_CHANGE_REQUEST intent.
     */
    public static final String LED_STATE = "LED_STATE";
    public static final String LED_MAIN_STATE = "LED_MAIN_STATE";
    /**
     * A light reading above this sends MAX_LIGHT from onLight.
     */
    private static final int MAX_STM_BRIGHTNESS = 300;

    private UsbCommandFacade mUsbFacade;
    /**
     * The motor test's first phase ends once onRpm sees this many RPM or more.
     */
    private static final int RPM_MAX_TO_REACH = 3500;
    /**
     * "0" means no LED state requested; both LED setters ignore it, so the replay loop stays idle
     * until a real request arrives.
     */
    private static final String LED_DEFAULT = "0";

    private Integer mLastLightValue;
    /**
     * False while waiting for the motor to spin up, true while waiting for it to slow down; onRpm
     * switches between the two.
     */
    private boolean maxRpmReached = false;

    private String mLastButtonLedState = LED_DEFAULT;
    private String mLastLedState = LED_DEFAULT;

    /**
     * Created with the service, so both handlers post to the looper of the thread that built it.
     */
    private Handler  motorHandler = new Handler();
    private Handler ledHandler = new Handler();

    /**
     * Clearing first keeps a single pending timeout: if stopFailHandler is not called within 10000
     * ms, MOTOR_TEST_FAIL is broadcast.
     */
    private void startFailHandler(){
        stopFailHandler();
        motorHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(MOTOR_TEST_FAIL);
            }
        }, 10000);
    }


    private void stopFailHandler(){
        // A null token removes every pending callback on motorHandler, which only ever holds the
        // fail timeout.
        motorHandler.removeCallbacksAndMessages(null);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.LogMsg("STM TEST COMMUNICATION");
        registerReceiver();
        sendBroadcast(SERIAL_SERVICE_LAUNCHED);
        EventBus.getDefault().register(this);

        // mDreamOn is cleared before start() so the facade starts with it already false.
        mUsbFacade = new UsbCommandFacade(getApplicationContext());
        mUsbFacade.mDreamOn=false;
        mUsbFacade.start();
    }

    private void startLedHandler(){
        // Any pending replay is removed before posting, so the 1 s loop restarts rather than
        // running twice.
        ledHandler.removeCallbacksAndMessages(null);
        ledHandler.postDelayed(ledRunable, 1000);
    }

    /**
     * Stores the state and shows it as a colour for "fail", "pass", "processing", "attention" or
     * "semi-pass"; any other non-default name is still stored and restarts the loop but sets no
     * colour.
     */
    private void setMainLed(String state) {
        if(state != null && !state.equals(LED_DEFAULT)) {
            startLedHandler();
            mLastLedState = state;
            if (state.equals("fail")) {
                mUsbFacade.setColor(getResources().getColor(R.color.led_poor), 100, false, null);
            } else if (state.equals("pass")) {
                mUsbFacade.setColor(getResources().getColor(R.color.led_excellent), 100, false, null);
            } else if (state.equals("processing")) {
                mUsbFacade.setColor(getResources().getColor(R.color.led_fair), 100, false, null);
            } else if (state.equals("attention")) {
                mUsbFacade.setColor(getResources().getColor(R.color.md_purple_900), 100, false, null);
            } else if (state.equals("semi-pass")) {
                mUsbFacade.setColor(getResources().getColor(R.color.led_good), 100, false, null);
            }
        }
    }

    /**
     * Parses "a:b:c:d" into a bit mask, one bit per part equal to "O": "O:X:O:X" gives 1, then 1|4
     * = 5. Fewer than four parts returns before storing, so a malformed request keeps the last
     * good state.
     */
    private void setLeds(String state) {

        if(state != null && !state.equals(LED_DEFAULT)) {
            String[] result = state.split(":");
            if (result.length < 4) {
                return;
            }
            startLedHandler();
            mLastButtonLedState = state;

            // one bit per button LED, "O" means on
            byte buttons = 0;

            if (result[0].equals("O")) {
                buttons = 1;
            }
            if (result[1].equals("O")) {
                if (buttons == 0) {
                    buttons = 2;
                }
                buttons |= 2;
            }
            if (result[2].equals("O")) {
                if (buttons == 0) {
                    buttons = 4;
                }
                buttons |= 4;
            }
            if (result[3].equals("O")) {
                if (buttons == 0) {
                    buttons = 8;
                }
                buttons |= 8;
            }
            // The mask is only sent when the facade reports the light version; otherwise the state
            // is still stored and replayed.
            if (UsbCommandFacade.sLightVersionState) {
                mUsbFacade.sendRegister(RegisterConstants.REG_LED_LITE_STATE, buttons);
            }
        }
    }

    /**
     * Reapplies both stored LED states every second. Each setter clears pending posts before
     * reposting, so the extra post below does not pile up, and the loop runs until onDestroy
     * clears ledHandler.
     */
    private Runnable ledRunable = new Runnable() {
        @Override public void run() {
            setMainLed(mLastLedState);
            setLeds(mLastButtonLedState);
            ledHandler.postDelayed(ledRunable, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated by the system if killed; the receivers restart it explicitly.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes everything onCreate set up and cancels both handlers, so no LED replay or fail
        // timeout fires after the service is gone.
        mUsbFacade.unbind();
        unregisterReceiver(stmReceiver);
        EventBus.getDefault().unregister(this);
        ledHandler.removeCallbacksAndMessages(null);
        stopFailHandler();
    }

    @Subscribe
    public void onSerialOpen(SerialPortOpen open){
        sendBroadcast(SERIAL_OPEN);
    }

    @Subscribe
    public void onStmVersionCheck(StmCheckIfUpdateNeeded updateState){
        if(updateState.isNeeded()){
            sendBroadcast(STM_NOT_UP_TO_DATE);
        }
    }

    /**
     * Sticky, so the last posted StartMainUI is delivered as soon as register() runs, and the
     * version broadcast goes out even if the event came before this service existed.
     */
    @Subscribe(sticky = true)
    public void onUiVersion(StartMainUI version){
        if(version.isLight()){
            sendBroadcast(LIGHT_VERSION);
        } else {
            sendBroadcast(BASE_VERSION);
        }

    }

    @Subscribe
    public void onBoardUpdated(BoardUpdating updated){
        if(updated.isSucces()){
            sendBroadcast(STM_UP_TO_DATE);
        }
    }

    private BroadcastReceiver stmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(MOTOR_START_TEST)){
                // Phase one of the motor test: full manual speed plus a 10 s timeout; onRpm takes
                // over from here.
                mUsbFacade.setMotorSpeed((byte) 100, ModeRequest.Mode.MANUAL);
                startFailHandler();
            } else if(intent.getAction().equals(LED_CHANGE_REQUEST)){
                // Both extras are read on every request; a missing one comes back as null, which
                // the setter ignores.
                setMainLed(intent.getStringExtra(LED_MAIN_STATE));
                setLeds(intent.getStringExtra(LED_STATE));
            }
        }
    };

    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(MOTOR_START_TEST);
        filter.addAction(LED_CHANGE_REQUEST);
        registerReceiver(stmReceiver, filter);
    }

    private void sendBroadcast(String action){
        Intent intent = new Intent();
        intent.setAction(action);
        // Only the action is sent, with no extras, addressed to the current user.
        sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_CURRENT));
    }

    @Subscribe
    public void onLight(Light data){
        // The first reading only seeds mLastLightValue, and later ones broadcast LIGHT_CHANGE when
        // they differ: 120, 120, 350 sends nothing, nothing, then both LIGHT_CHANGE and MAX_LIGHT.
        if(mLastLightValue!=null) {
            if (mLastLightValue != data.getV()) {
                sendBroadcast(LIGHT_CHANGE);
            }
        }
        if(data.getV()>MAX_STM_BRIGHTNESS){
            sendBroadcast(MAX_LIGHT);
        }
        mLastLightValue = data.getV();
    }

    @Subscribe
    public void onProximity(OnProximityInteraction data){
        sendBroadcast(PROXIMITY);
    }
    @Subscribe
    public void onCo2(Co2Value data){
        sendBroadcast(CO2_EVENT);
    }

    @Subscribe
    public void onDust(DustValue data){
        sendBroadcast(DUST_EVENT);
    }

    /**
     * At 3600 RPM the motor is stopped, the timeout restarts and the flag flips; a later reading
     * of 1100 cancels the timeout, sends MOTOR_TEST_SUCCESS and resets the flag for the next run.
     * If the speed stays above 1200 for 10 s, MOTOR_TEST_FAIL is sent.
     */
    @Subscribe
    public void onRpm(MotorRpm rpm){
        if (!maxRpmReached) {
            if (rpm.getV() >= RPM_MAX_TO_REACH) {
                mUsbFacade.setMotorSpeed((byte) 0, ModeRequest.Mode.MANUAL);
                startFailHandler();
                maxRpmReached = true;
            }
        } else {
            if (rpm.getV() <= 1200) {
                maxRpmReached = false;
                stopFailHandler();
                sendBroadcast(MOTOR_TEST_SUCCESS);
            }
        }
    }
}
