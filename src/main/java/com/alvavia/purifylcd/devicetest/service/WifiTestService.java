/*
 * Runs a Wi-Fi test: on create it watches connectivity, sends WIFI_SERVICE_LAUNCHED, subscribes to
 * EventBus and asks ConfigurationFacade to join a fixed network. WIFI_CONNECTED can come from
 * either path: the connectivity observer seeing CONNECTED on that SSID, or an API response for the
 * join request with a null r and matching ssid. Any other join response sends WIFI_NOT_CONNECTED,
 * so both results may be broadcast more than once. onDestroy releases the facade, the subscription
 * and the EventBus registration.
 */
package com.alvavia.purifylcd.devicetest.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.UserHandle;

import com.crashlytics.android.Crashlytics;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;
import com.alvavia.models.api.requests.SetWifiRequest;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.facade.ConfigurationFacade;
import com.alvavia.purifylcd.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WifiTestService extends Service {

    /**
     * The network the test joins; both success checks compare against this SSID.
     */
    private static final String DEFAULT_SSID ="AmpliFiAirWiFi-2G";
    private static final String DEFAULT_PASSWORD ="WIFI_PASSWORD_PLACEHOLDER";
    private static final String WIFI_NOT_CONNECTED ="WIFI_NOT_CONNECTED";
    private static final String WIFI_CONNECTED ="WIFI_CONNECTED";

    private static final String WIFI_SERVICE_LAUNCHED = "WIFI_SERVICE_LAUNCHED";
    private ConfigurationFacade mConfigFacade;
    private Subscription mConnectivity;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.LogMsg("WLAN TEST ON CREATE");
        // The observer and the EventBus registration are set up before connectToWifi, so neither
        // the connection change nor the join response can be missed.
        checkWiFiConnection();

        Intent intent = new Intent();
        intent.setAction(WIFI_SERVICE_LAUNCHED);
        sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_CURRENT));
        EventBus.getDefault().register(this);

        mConfigFacade = new ConfigurationFacade(getApplicationContext());
        mConfigFacade.connectToWifi(new SetWifiRequest(DEFAULT_SSID, DEFAULT_PASSWORD, false));
    }

    private void checkWiFiConnection(){
        Logger.LogMsg("WLAN TEST CHECK CONNECTION");
        // Work is subscribed on PurifyApp's scheduler and results are delivered on an io thread,
        // so the broadcasts below are sent from there.
        mConnectivity = ReactiveNetwork.observeNetworkConnectivity(getApplicationContext())
                .subscribeOn(PurifyApp.sScheduler)
                .observeOn(Schedulers.io())
                .subscribe(new Action1<Connectivity>() {
                    @Override public void call(Connectivity connectivity) {
                        Logger.LogMsg("WLAN STATE-"+connectivity.getState());
                        if(connectivity.getState()== NetworkInfo.State.CONNECTED){
                            Logger.LogMsg("WLAN TEST CONNECTED");
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            // Android returns the SSID wrapped in quotes, which are stripped
                            // before the comparison.
                            if(wifiInfo.getSSID().replace("\"", "").equals(DEFAULT_SSID)){
                                wifiConnected();
                            }
                        } else if(connectivity.getState() ==NetworkInfo.State.DISCONNECTED){
                            Logger.LogMsg("WLAN TEST DISCONNECTED");
                        }
                    }
                }, new Action1<Throwable>() {
                    // An error ends the Rx subscription, so no later connectivity changes are
                    // observed; the response path can still report a result.
                    @Override public void call(Throwable throwable) {
                        Crashlytics.logException(throwable);
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mConfigFacade.unRegister();
        // mConnectivity is always set in onCreate, so it can be unsubscribed here without a null
        // check.
        mConnectivity.unsubscribe();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onApiMsg(ApiResponseWrapper msg){
        // Only join-request responses matter: a null getR() together with the expected ssid counts
        // as connected, and anything else reports not connected.
        if(msg.getResponse() instanceof SetWifiRequest){
            SetWifiRequest wifiStatus = (SetWifiRequest) msg.getResponse();
            if(wifiStatus.getR()==null && wifiStatus.getSsid().equals(DEFAULT_SSID)){
                wifiConnected();
            } else {
                wifiNotConnected();
            }
        }
    }

    private void wifiNotConnected(){
        Intent intent = new Intent();
        intent.setAction(WIFI_NOT_CONNECTED);
        sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_CURRENT));
    }

    private void wifiConnected(){
        Intent intent = new Intent();
        intent.setAction(WIFI_CONNECTED);
        sendBroadcastAsUser(intent, new UserHandle(UserHandle.USER_CURRENT));
    }

}
