/*
 * Answers client requests that arrive as EventBus events for Bluetooth, hotspot and WiFi, and
 * posts each reply on the bus wrapped in ApiResponseWrapper. A WiFi join runs as a chain: setWifi
 * calls connectToWifi, which picks a security type and builds a WifiConfiguration;
 * setUpWifiConnectionAccordingToType adds it; enableWifiByNetworkID switches to it; and
 * registerWifiSupplicantChange waits for the outcome through a WifiConnectionReceiver. That
 * receiver posts WifiConnected, which leads onWifiConnected to sendSSID and the final reply. It
 * may instead post EnableNetworkById, which makes onConnectToNetId switch back to mLastNetId.
 * mWifiManager is fetched lazily and shared, and mWifiListener links each bus event to the join it
 * belongs to.
 */
package com.alvavia.purifylcd.facade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.alvavia.models.api.requests.GiveVisibleWifi;
import com.alvavia.models.api.requests.SetBluetoothStateRequest;
import com.alvavia.models.api.requests.SetTetheringStateRequest;
import com.alvavia.models.api.requests.SetWifiRequest;
import com.alvavia.models.api.requests.WifiScanResult;
import com.alvavia.models.api.response.ApiResponseWrapper;
import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.events.EnableNetworkById;
import com.alvavia.purifylcd.events.WifiConnected;
import com.alvavia.purifylcd.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class ConfigurationFacade {

    /** How long a join may wait for the system's answer before it is reported as failed. */
    private static final long JOIN_TIMEOUT_MS = 30000;

    /**
     * Starts as the default bus and is registered there by the context constructor; setEvenBus
     * swaps it afterwards without moving that registration.
     */
    private EventBus mEventBus = EventBus.getDefault();

    /**
     * The receiver of the latest join. onConnectToNetId and onWifiConnected act only on events
     * whose request is this receiver's own request object.
     */
    private WifiConnectionReceiver mWifiListener;
    private WifiManager mWifiManager;
    private Context mApplication;
    /**
     * The network in use before connectToWifi switched; WifiConnectionReceiver goes back to it in
     * EnableNetworkById after an authentication error.
     */
    private int mLastNetId;
    /**
     * Overwritten by every getCurrentConnectionInfo call; they hold the most recent lookup rather
     * than state read elsewhere in this class.
     */
    private ConnectivityManager connManager;
    private NetworkInfo networkInfo;

    /**
     * Registers nothing on the bus and leaves mApplication unset.
     */
    public ConfigurationFacade() {
    }

    /**
     * Registers on the bus at construction, so a facade built this way starts receiving requests
     * immediately, and unRegister has to be called to stop it.
     */
    public ConfigurationFacade(Context pApplication) {
        mEventBus.register(this);
        mApplication = pApplication;
    }

    public void unRegister() {
        mEventBus.unregister(this);
    }

    /**
     * The request's on flag is overwritten with whatever BleFacade.setBluetooth returns, so the
     * reply and the return value report that result rather than the asked-for state. A reply is
     * posted only when isRequest is true.
     */
    public boolean setBluetooth(SetBluetoothStateRequest request) {
        request.setOn(BleFacade.setBluetooth(request.isOn()));
        if (request.isRequest()) {
            mEventBus.post(new ApiResponseWrapper<SetBluetoothStateRequest>(request));
        }
        return request.isOn();
    }

    /**
     * Reads the access point settings through the non-public getWifiApConfiguration by reflection.
     * Any failure, a missing method or a null configuration included, is logged and gives null
     * instead of a partial array.
     */
    public String[] getHotspotCredentials(){
        String[] res=null;
        try {
            res = new String[3];
            WifiManager wifimanager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method getConfigMethod = wifimanager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration wifiCurrentConfig = (WifiConfiguration) getConfigMethod.invoke(wifimanager);
            res[0]=wifiCurrentConfig.SSID;
            res[1]=wifiCurrentConfig.preSharedKey;
            // Stored as text, so index 2 holds "true" or "false".
            res[2]=String.valueOf(wifiCurrentConfig.hiddenSSID);

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            res = null;
        }
        return  res;
    }

    /**
     * Returns false only when an exception was thrown; in both outcomes a reply is posted, so the
     * client always gets an answer.
     */
    public boolean toggleHotspot(SetTetheringStateRequest request) {
        boolean res=true;
        WifiManager wifimanager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            //disable wifi before turning on hotspot
            if(request.isOn()) {
                wifimanager.setWifiEnabled(false);
            }
            Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // Called by reflection with a null configuration, so no new access point settings are
            // handed over here; only the on/off flag changes.
            method.invoke(wifimanager, null, request.isOn());
            //re-enable wifi after turning hotspot off
            if(!request.isOn()) {
                wifimanager.setWifiEnabled(true);
            }
            // The state has changed; credentials that cannot be read are left out of the reply.
            String[] conf=getHotspotCredentials();
            if (conf != null) {
                request.setSsid(conf[0]);
                request.setPsw(conf[1]);
            }

            // The success reply is posted after the state change and the credential read, so it
            // carries the SSID and key as they stand after the switch.
            mEventBus.post(new ApiResponseWrapper<SetTetheringStateRequest>(request));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            request.setRmsg("Can't change hotspot state");
            mEventBus.post(new ApiResponseWrapper<SetTetheringStateRequest>(request));
            res=false;
        }
        return res;
    }

    public void setEvenBus(EventBus bus) {
        mEventBus = bus;
    }

    /**
     * Only asks for WiFi to be turned on when it is off, and ignores the result of that call.
     */
    public void enableWifi() {
        WifiManager wifi = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            wifi.setWifiEnabled(true);
        }
    }

    /**
     * Every failure before the join is reported at once with rmsg; once the join starts, the
     * result arrives later through the receiver and sendSSID instead.
     */
    public void connectToWifi(SetWifiRequest request) {
        Logger.LogMsg("WLAN CONNECT");
        // Captured before anything changes so that an authentication failure can go back to the
        // network that was active before; it is -1 when nothing was connected.
        mLastNetId = getCurrentNetId();
        enableWifi();
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // Uses the results of the last scan without starting a new one, so a network that is not
        // in range, or is hidden, is not found and falls back on request c.
        List<ScanResult> scanResultList = mWifiManager.getScanResults();

        if (enableWifi(mWifiManager)) {

            boolean found = false;
            WIFI_SECURITY security = null;

            // The first scan entry whose SSID equals the request wins; its capabilities decide the
            // security, and request c is ignored then.
            for (ScanResult scanResult : scanResultList) {
                if (scanResult.SSID.equals(request.getSsid())) {
                    found = true;
                    security = getScanResultSecurity(scanResult);
                    break;
                }
            }
            if (!found) {
                // c maps 0 to OPEN, 1 to WEP, and both 2 and 3 to PSK; any other value, or a null
                // c, leaves the security unknown.
                if (request.getC() != null) {
                    switch (request.getC()) {
                        case 0:
                            security = WIFI_SECURITY.OPEN;
                            break;
                        case 1:
                            security = WIFI_SECURITY.WEP;
                            break;
                        case 2:
                            security = WIFI_SECURITY.PSK;
                            break;
                        case 3:
                            security = WIFI_SECURITY.PSK;
                            break;
                    }
                }
            }

            WifiConfiguration wfc = new WifiConfiguration();
            // Android expects a plain-text SSID in double quotes, so Home is stored as "Home" with
            // the quotes included.
            wfc.SSID = String.format("\"%s\"", request.getSsid());
            wfc.hiddenSSID = request.isHid();

            boolean setUpIsCorrect = true;
            // Only OPEN skips the password check. Any other type, unknown included, needs a
            // password, and with one present an unknown type is tried as WEP. The switch in
            // setUpWifiConnectionAccordingToType therefore never sees null.
            if (security == WIFI_SECURITY.OPEN) {
                //open network: no psw set
            }else {
                if (request.getPsw() == null) {
                    request.setRmsg("This WiFi needs a password");
                    mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
                    setUpIsCorrect = false;
                }else{
                    if(security==null){
                        //default to WEP if security is unknown
                        security=WIFI_SECURITY.WEP;
                    }
                }
            }
            // A missing password has already been answered, so no network is added in that case.
            if(setUpIsCorrect) {
                setUpWifiConnectionAccordingToType(request, security, wfc, mWifiManager);
            }
        } else {
            request.setRmsg("error turning on wifi");
            mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
        }
    }

    /**
     * EnableNetworkById carries mLastNetId and the pending request from
     * WifiConnectionReceiver. Only the facade whose receiver posted it switches back
     * (WifiTestService's and MainActivity's share the bus).
     */
    @Subscribe
    public void onConnectToNetId(EnableNetworkById request) {
        // Compares object identity, not content, so two requests with the same fields from
        // different joins are still kept apart.
        if (mWifiListener != null && mWifiListener.request == request.getRequest()) {
            enableWifiByNetworkID(request.getNetId(), request.getRequest());
        }
    }

    /**
     * The id must appear in getConfiguredNetworks; a null list counts as empty and ends in the
     * error reply. Every other network is disabled and saved one by one. The outcome is reported
     * later by the receiver, not here.
     */
    private void enableWifiByNetworkID(int netID, SetWifiRequest request) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // A null list is treated as empty, which leads to the "Can not get netID" reply.
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list == null) {
            list = new ArrayList<>();
        }
        Integer netId = null;
        for (WifiConfiguration i : list) {
            if (i.networkId == netID) {
                netId = netID;
            }
        }
        if (netId != null) {
            // Every other saved network is disabled and the configuration saved after each one, so
            // the device cannot fall back to one of them while the join is pending.
            for (WifiConfiguration i : list) {
                if (i.networkId != netId) {
                    mWifiManager.disableNetwork(i.networkId);
                    mWifiManager.saveConfiguration();
                }
            }
            // The true flag asks the system to connect to this network and disable the others;
            // reconnect then starts the attempt.
            mWifiManager.enableNetwork(netId, true);
            mWifiManager.reconnect();
            // The listener is attached only after the switch has been started.
            registerWifiSupplicantChange(request);
        } else {
            request.setRmsg("Can not get netID");
            mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
        }
    }

    /**
     * Fills the cipher and key settings for the chosen type, then hands the new network id to
     * enableWifiByNetworkID. A failed addNetwork gives -1, which ends in the "Can not get netID"
     * reply unless a saved network carries that id.
     */
    private void setUpWifiConnectionAccordingToType(SetWifiRequest request, WIFI_SECURITY security, WifiConfiguration wfc, WifiManager wifi) {
        switch (security) {
            case WEP:
                wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // The key goes in double quotes, so Android reads it as a text key rather than hex
                // digits, in slot 0, which is also marked as the key to transmit with.
                wfc.wepKeys[0] = "\"".concat(request.getPsw()).concat("\"");
                wfc.wepTxKeyIndex = 0;
                break;
            case PSK:
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                // In double quotes, so the password is taken as a text passphrase; for example,
                // secret123 is stored as "secret123".
                wfc.preSharedKey = "\"".concat(request.getPsw()).concat("\"");
                break;
            case OPEN:
                wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                // Left with no authentication algorithm, so no WEP shared-key setting applies to
                // an open network.
                wfc.allowedAuthAlgorithms.clear();
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
        }
        // The new network is added to the saved list before it is enabled, and it stays there even
        // if the join later fails.
        int netId = wifi.addNetwork(wfc);
        enableWifiByNetworkID(netId, request);
    }

    /**
     * Every call makes a new receiver and clears r and rmsg on the request. One receiver is
     * registered under two filters. A single unregisterReceiver removes both registrations. A
     * join with no answer within JOIN_TIMEOUT_MS (the network is out of reach) is reported as
     * failed and its receiver removed.
     */
    private void registerWifiSupplicantChange(final SetWifiRequest request) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // Clears r and rmsg on the request as it is built, so a reply from an earlier attempt does
        // not carry over.
        final WifiConnectionReceiver listener = new WifiConnectionReceiver(request, mApplication.getApplicationContext(), mEventBus, mWifiManager);
        this.mWifiListener = listener;
        IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        IntentFilter networkFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mApplication.getApplicationContext().registerReceiver(this.mWifiListener, filter);
        mApplication.getApplicationContext().registerReceiver(this.mWifiListener, networkFilter);
        // Runs on the main thread after JOIN_TIMEOUT_MS, whichever thread called this method.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // A receiver that already ended, after a success or an authentication error, is
                // left alone, so no second reply is sent.
                if (!listener.done) {
                    request.setRmsg("could not connect to the network");
                    mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
                    listener.finish(mApplication.getApplicationContext());
                }
            }
        }, JOIN_TIMEOUT_MS);
    }

    /**
     * Returns the result of the enable request itself, and connectToWifi stops with "error turning
     * on wifi" when it is false.
     */
    private boolean enableWifi(WifiManager wifi) {
        return wifi.setWifiEnabled(true);
    }

    /**
     * Checks the capabilities text against each type in declaration order and returns the first
     * one it contains. For example, [WPA2-PSK-CCMP][ESS] gives PSK, and [WEP][ESS] gives WEP.
     */
    private WIFI_SECURITY getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;

        List<WIFI_SECURITY> securityModes = new ArrayList<>(Arrays.asList(WIFI_SECURITY.values()));

        Iterator<WIFI_SECURITY> iterator = securityModes.iterator();
        while (iterator.hasNext()) {
            WIFI_SECURITY security = iterator.next();
            String value = security.getValue();
            // The match is case-sensitive plain substring search, so PSK is matched wherever it
            // appears inside a longer token such as WPA2-PSK.
            if (cap.contains(value)) {
                return security;
            }
        }
        // Text that contains none of the values counts as an open network.
        return WIFI_SECURITY.OPEN;
    }

    /**
     * Returns the id of the network now connected; WifiInfo gives -1 when there is none.
     */
    public int getCurrentNetId() {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager.getConnectionInfo().getNetworkId();
    }

    /**
     * Declaration order matters: getScanResultSecurity tests PSK before WEP, and WEP before OPEN.
     */
    enum WIFI_SECURITY {
        PSK("PSK"),
        WEP("WEP"),
        OPEN("Open");
        private final String value;

        WIFI_SECURITY(String s) {
            value = s;
        }

        public String getValue() {
            return this.value;
        }
    }


    /**
     * Turns an exception from setBluetooth into a reply carrying its message, so the client is
     * still answered.
     */
    @Subscribe
    public void setBTon(SetBluetoothStateRequest request) {
        try{
            setBluetooth(request);
        }catch (Exception e){
            request.setRmsg(e.getMessage());
            mEventBus.post(new ApiResponseWrapper<SetBluetoothStateRequest>(request));
        }
    }

    /**
     * Catches what toggleHotspot lets escape, such as a failure while looking up the WifiManager
     * before its own try block, and replies with the message.
     */
    @Subscribe
    public void setTetheringOn(SetTetheringStateRequest request) {
        try {
            toggleHotspot(request);
        }catch (Exception e){
            request.setRmsg(e.getMessage());
            mEventBus.post(new ApiResponseWrapper<SetTetheringStateRequest>(request));
        }
    }

    /**
     * One event serves two purposes: a null SSID asks which network is in use, and any other SSID
     * asks for a join. Events with isRequest false are ignored.
     */
    @Subscribe
    public void setWifi(final SetWifiRequest request) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        try {
            if (request.isRequest()) {
                // The current network is reported from getCurrentConnectionInfo, which is null
                // unless WiFi is connected or connecting.
                if (request.getSsid() == null) {
                    WifiInfo info = getCurrentConnectionInfo(mApplication.getApplicationContext());

                    if (info != null && !TextUtils.isEmpty(info.getSSID())) {
                        request.setSsid(info.getSSID());
                        // c is the position of the security text in MainActivity.mSecList;
                        // List.indexOf gives -1 when the current network is not in the scan
                        // results.
                        request.setC(MainActivity.mSecList.indexOf(getCurrentSecurity(mWifiManager)));
                        request.setL(info.getRssi());
                    }
                    Logger.LogMsg("WLAN GET RESPONSE");
                    // Posted even when not connected, in which case the reply goes out with only
                    // the fields the client already set.
                    mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
                } else {
                    // Exceptions thrown before the join has started are caught below and sent as a
                    // reply.
                    connectToWifi(request);
                }
            }
        } catch (Exception e) {
            request.setRmsg(e.getMessage());
            mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
        }
    }

    /**
     * Lists the networks of the last scan, each with its security as an index of
     * MainActivity.mSecList, to the client that asked.
     */
    @Subscribe
    public void onGiveVisibleWifi(GiveVisibleWifi request) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // Nothing is sent for events that are not requests.
        if (request.isRequest()) {
            List<WifiScanResult> results = new ArrayList<>();
            for (ScanResult scanResult : mWifiManager.getScanResults()) {
                // Level is the signal strength of the scan entry, copied unchanged.
                results.add(new WifiScanResult(scanResult.SSID,
                        MainActivity.mSecList.indexOf(MainActivity.getScanResultSecurity(scanResult)), scanResult.level));
            }
            // A new object carries the results; tag and sq are copied so the client can match it
            // with its request.
            GiveVisibleWifi reply = new GiveVisibleWifi(results);
            reply.setTag(request.getTag());
            reply.setSq(request.getSq());
            mEventBus.post(new ApiResponseWrapper<GiveVisibleWifi>(reply));
        }
    }

    /**
     * ASYNC keeps the retry chain off the posting thread. Only the facade whose receiver waits for
     * the join answers it (WifiTestService's and MainActivity's share the bus).
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onWifiConnected(WifiConnected event) {
        if (mWifiListener != null && mWifiListener.request == event.getRequest()) {
            sendSSID(event.getRequest());
        }
    }


    /**
     * Runs the check on PurifyApp.sScheduler. Each failed attempt, with no connection or an empty
     * SSID, is retried by RetryWithDelay; when the retries run out, onError sends the failure.
     */
    private void sendSSID(final SetWifiRequest request) {
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (mWifiManager == null) {
                    mWifiManager = (WifiManager) mApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
                WifiInfo info = getCurrentConnectionInfo(mApplication.getApplicationContext());
                List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
                // Once connected, every other saved network is removed, not just disabled, so
                // after a successful join only the joined network remains saved. This runs again
                // on each retry.
                if (info != null && info.getNetworkId() != -1) {
                    for (WifiConfiguration i : list) {
                        if (i.networkId != info.getNetworkId()) {
                            mWifiManager.disableNetwork(i.networkId);
                            mWifiManager.removeNetwork(i.networkId);
                            mWifiManager.saveConfiguration();
                        }
                    }
                }
                // Throwing here is what triggers a retry, so an empty SSID is never reported as a
                // success.
                if (info == null || TextUtils.isEmpty(info.getSSID())) {
                    Logger.LogMsg("WLAN SEND SSID EMPTY");
                    throw new Exception("ssid empty");
                } else {
                    Logger.LogMsg("WLAN SEND SSID COMPLETED");
                    // Clears rmsg before the success reply, so no earlier error text goes out with
                    // it.
                    request.setRmsg(null);
                    request.setSsid(info.getSSID());
                    request.setC(MainActivity.mSecList.indexOf(getCurrentSecurity(mWifiManager)));
                    request.setL(info.getRssi());
                    mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
                    return null;
                }
            }
        })
         .subscribeOn(PurifyApp.sScheduler)
                .retryWhen(new RetryWithDelay(7, 1000))
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Sent with code 0 and the message of the last failure, for example "ssid
                        // empty".
                        request.setRmsg(e.getMessage(), 0);
                        mEventBus.post(new ApiResponseWrapper<SetWifiRequest>(request));
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }


    /**
     * Looks up the connected network in the last scan results and returns MainActivity's security
     * text for it, or null when it is not listed.
     */
    private static String getCurrentSecurity(WifiManager wifiManager) {
        List<ScanResult> networkList = wifiManager.getScanResults();
        WifiInfo wi = wifiManager.getConnectionInfo();
        // WifiInfo gives the SSID in quotes while ScanResult gives it bare, so "Home" becomes Home
        // before comparing.
        final String currentSSID = wi.getSSID().replace("\"", "");
        if (networkList != null) {
            for (ScanResult network : networkList) {
                if (currentSSID.equals(network.SSID)) {
                    return MainActivity.getScanResultSecurity(network);
                }
            }
        }
        return null;
    }

    /**
     * Retry with Delay
     */
    public static class RetryWithDelay
            implements Func1<Observable<? extends Throwable>, Observable<?>> {

        /**
         * retryCount lives in the instance and is never reset, so each chain needs its own
         * RetryWithDelay; sendSSID creates a new one each time.
         */
        private final int maxRetries;
        private final int retryDelayMillis;
        private int retryCount;

        public RetryWithDelay(final int maxRetries, final int retryDelayMillis) {
            this.maxRetries = maxRetries;
            this.retryDelayMillis = retryDelayMillis;
            this.retryCount = 0;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> attempts) {
            return attempts
                    .flatMap(new Func1<Throwable, Observable<?>>() {
                        @Override
                        public Observable<?> call(Throwable throwable) {

                            Logger.LogMsg("WLAN RETRY");
                            // Counts failures before comparing. With maxRetries 7, failures 1 to 6
                            // each wait retryDelayMillis and resubscribe, and the 7th is passed
                            // on. sendSSID's settings of 7 and 1000 therefore give at most 7
                            // attempts and about 6 seconds of waiting.
                            if (++retryCount < maxRetries) {
                                // When this Observable calls onNext, the original
                                // Observable will be retried (i.e. re-subscribed).
                                return Observable.timer(retryDelayMillis,
                                        TimeUnit.MILLISECONDS);
                            }

                            // Max retries hit. Just pass the error along.
                            return Observable.error(throwable);
                        }
                    });
        }
    }


    /**
     * Being an inner class, it reads the facade's mLastNetId at the moment an authentication error
     * arrives, not at the moment it was built.
     */
    private class WifiConnectionReceiver extends BroadcastReceiver {
        private SetWifiRequest request;

        public WifiConnectionReceiver(SetWifiRequest request, Context context, EventBus bus, WifiManager manager) {
            request.setR(null);
            request.setRmsg(null);
            this.request = request;
            this.context = context;
            this.bus = bus;
            this.manager = manager;
        }

        private EventBus bus;
        private final WifiManager manager;
        private Context context;
        /**
         * Set once by finish; both onReceive and the timeout check it, so the first outcome wins
         * and later ones are dropped.
         */
        private boolean done;

        /**
         * Unregisters at most once, because unregisterReceiver throws IllegalArgumentException for
         * a receiver that is no longer registered. The single call removes both filter
         * registrations.
         */
        private void finish(Context context) {
            if (!done) {
                done = true;
                context.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Whichever comes first ends the wait: supplicant connected, COMPLETED, network
            // CONNECTED (each posts WifiConnected, whose handler replies), an authentication
            // error, or the timeout set at registration. Each unregisters once, and broadcasts
            // already on their way are ignored.
            if (done) {
                return;
            }
            // The two actions come from the two filters registered in
            // registerWifiSupplicantChange.
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if (connected) {
                    Logger.LogMsg("WLAN SUPPLICANT CONNECTED");
                    bus.post(new WifiConnected(request));
                    finish(context);
                } else {
                    // States other than AUTHENTICATING and COMPLETED are only logged, and the wait
                    // goes on.
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    Logger.LogMsg("WLAN SUPPLICANT STATE " + state);
                    switch (state) {
                        case AUTHENTICATING:
                            Logger.LogMsg("WLAN AUTHENTICATING");
                            break;
                        case COMPLETED:
                            Logger.LogMsg("WLAN COMPLETED");
                            bus.post(new WifiConnected(request));
                            finish(context);
                            break;
                        default:
                            break;
                    }
                    if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                        // Posted on the default bus rather than the bus field, so replacing the
                        // bus with setEvenBus does not redirect this event. It asks for a switch
                        // back to mLastNetId.
                        EventBus.getDefault().post(new EnableNetworkById(mLastNetId, request));
                        // greenrobot delivers the EnableNetworkById post above synchronously. When
                        // the old network is found, that handler builds a new receiver, which
                        // clears rmsg. The error text is set only after that post, so it survives
                        // into this reply.
                        request.setRmsg("there was a problem authenticating", 2);
                        bus.post(new ApiResponseWrapper<SetWifiRequest>(request));
                        finish(context);
                    }
                }
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Only CONNECTED ends the wait; other states such as CONNECTING are logged and
                // ignored.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    Logger.LogMsg("WLAN STATE CONNECTED");
                    bus.post(new WifiConnected(request));
                    finish(context);
                } else {
                    Logger.LogMsg("WLAN STATE CHANGED" + networkInfo.getState());
                }
            }
        }
    }


    /**
     * Returns null unless the WiFi network is connected or connecting, so callers get no stale
     * info for a network that has already dropped.
     */
    public WifiInfo getCurrentConnectionInfo(Context context) {
        WifiInfo currentWifi = null;
        connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnectedOrConnecting()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            currentWifi = wifiManager.getConnectionInfo();
        }
        return currentWifi;
    }

}
