/*
 * Advertises this device over DNS-SD through NsdManager, using the app's name, the given port, the
 * Wi-Fi IPv4 address as host, a uuid attribute and, while the name is default, the serial. The
 * constructor registers at once. Each registration then schedules a fresh registerService after
 * 300 seconds, or after 15 when the host lookup or the registration fails, and each new schedule
 * cancels the previous one. registerService and restartNsd are synchronized on the instance and
 * share the listener and subscription fields. unregister stops everything and shuts the executor
 * down, after which restartNsd schedules nothing.
 */
package com.alvavia.purifylcd.facade.nsd;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.crashlytics.android.Crashlytics;
import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.logger.Logger;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class NsdFacade {

    public static String SERVICE_TYPE = "_ubntpurifi._tcp.";
    /**
     * Delays in seconds for restartNsd: the regular re-registration period, and the shorter retry
     * used after a failure.
     */
    private static final int RESTART_TIME = 300;
    private static final int RESTART_TIME_ON_EXCEPTION = 15;
    /**
     * TXT key for the serial, which is added only while PurifyApp.isNameDefault() holds.
     */
    private static final String SERIAL_KEY = "sn";
    public static final String UUID = "uuid";


    public NsdManager mNsdManager;
    public NsdManager.DiscoveryListener mDiscoveryListener;
    NsdManager.RegistrationListener mRegistrationListener;
    private final WifiManager mWifiManager;
    /**
     * The pending delayed re-registration. It is replaced on each restartNsd call and cancelled by
     * unregister.
     */
    private Subscription restartSubscription;
    /**
     * Its shutdown state marks the facade as stopped: restartNsd checks it and returns without
     * scheduling.
     */
    private final ExecutorService singleBackgroundThread = Executors.newSingleThreadExecutor();
    /**
     * Kept so that every delayed re-registration advertises the same port the constructor got.
     */
    private int port;

    public NsdFacade(Context context, int port, String receivedMac) {
        this.port = port;
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        registerService(port);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected synchronized void registerService(int port) {
        final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ipString = Formatter.formatIpAddress(ip);
        Logger.LogMsg("NSD REGISTER SERVICE");
        // A registration listener can serve only one active registration, so the previous one is
        // released first; any failure here is only printed.
        if (mRegistrationListener != null) {
            try {
                mNsdManager.unregisterService(mRegistrationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Turns the daemon on through the hidden API where it exists, before registering.
        setNsdEnabled(true);
        try {

                NsdServiceInfo serviceInfo = new NsdServiceInfo();
                serviceInfo.setServiceName(PurifyApp.getName());
                serviceInfo.setServiceType(SERVICE_TYPE);

                // The argument is a numeric literal, so getByName parses it without a DNS lookup.
                // An UnknownHostException leads to a retry after 15 seconds.
                InetAddress host = InetAddress.getByName(ipString);
                serviceInfo.setHost(host);

                serviceInfo.setPort(port);

                serviceInfo.setAttribute(UUID, PurifyApp.getUUID());
                if (PurifyApp.isNameDefault()){
                    serviceInfo.setAttribute(SERIAL_KEY, PurifyApp.getSerial());
                }
                // A new listener is made for each registration, because the old one was just
                // released.
                initializeRegisterListener();
                mNsdManager.registerService(
                        serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
                // The next re-registration is scheduled before the result arrives. A failure
                // callback later replaces this schedule with the 15-second one.
                restartNsd(RESTART_TIME);
        } catch (UnknownHostException e) {
            Logger.LogMsg("NSD EXCEPTION-"+ e.getMessage());
            restartNsd(RESTART_TIME_ON_EXCEPTION);
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }


    /**
     * Cancels any pending restart and schedules registerService(port) after the given number of
     * seconds. Because registerService calls restartNsd again, each run chains the next one. An
     * error from the run is printed and a 300-second restart is scheduled.
     */
    private synchronized void restartNsd(int seconds) {
        // after unregister nothing is registered again
        if (singleBackgroundThread.isShutdown()) {
            return;
        }
        if (restartSubscription != null) {
            restartSubscription.unsubscribe();
        }
        restartSubscription = Observable.just(true)
                .delay(seconds, TimeUnit.SECONDS)
                .map(new Func1<Boolean, Object>() {
                    @Override
                    public Object call(Boolean aBoolean) {
                        registerService(port);
                        return null;
                    }
                })
                .subscribeOn(Schedulers.from(singleBackgroundThread))
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        restartNsd(RESTART_TIME);
                    }
                });
    }

    private void initializeRegisterListener() {
        // The listener holds the facade only weakly, so NsdManager keeping the listener does not
        // keep the facade alive.
        mRegistrationListener = new NsdFacade.RegistrationListener(new WeakReference<>(this));
    }


    /**
     * Logs every callback. Only a failed registration acts, by scheduling a 15-second retry if the
     * facade still exists.
     */
    private static class RegistrationListener implements NsdManager.RegistrationListener {
        private WeakReference<NsdFacade>ref;

        public RegistrationListener( WeakReference<NsdFacade>ref) {
            this.ref = ref;
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            Logger.LogMsg("NSD SERVICE REGISTERED");
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Logger.LogMsg("NSD ON REGISTRATION FAILED-"+errorCode);
            if (ref != null && ref.get() != null) {
                    ref.get().restartNsd(RESTART_TIME_ON_EXCEPTION);
                }
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {

        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Logger.LogMsg("NSD SERVICE ERROR RESPONSE-"+errorCode);
        }

    }

    /**
     * Both listener fields are cleared even when the manager rejects them, so a second call skips
     * those steps. The restart is cancelled and the executor shut down before the daemon is
     * disabled.
     */
    public synchronized void unregister() {
        if (mDiscoveryListener != null) {
            try {
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mDiscoveryListener = null;
        }
        if (mRegistrationListener != null) {
            try {
                mNsdManager.unregisterService(mRegistrationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mRegistrationListener = null;
        }
        EventBus.getDefault().unregister(this);
        if (restartSubscription != null) {
            restartSubscription.unsubscribe();
        }
        // From here on restartNsd returns early, so a late failure callback schedules nothing.
        singleBackgroundThread.shutdown();
        setNsdEnabled(false);
    }

    /**
     * NsdManager.setEnabled is hidden and gone from newer platforms; without it the daemon starts
     * on demand.
     */
    private void setNsdEnabled(boolean enabled) {
        try {
            // Called by reflection; any failure, including the method being absent, is only
            // logged.
            NsdManager.class.getMethod("setEnabled", boolean.class).invoke(mNsdManager, enabled);
        } catch (Exception e) {
            Logger.LogMsg("NSD SET ENABLED NOT AVAILABLE");
        }
    }
}
