/*
 * Drives the Wi-Fi test service through broadcasts, with the scan result and network states
 * supplied by Robolectric shadows. Service reports are read from the application's broadcast log,
 * keeping only actions that start with WIFI_, and are polled while the main looper is idled. Two
 * starts run in one process. The first joins the network and must report WIFI_CONNECTED once, even
 * after later broadcasts reach the destroyed service. The second meets an authentication error and
 * must report WIFI_NOT_CONNECTED, then answer one later join once.
 */
package com.alvavia.purifylcd.devicetest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alvavia.purifylcd.devicetest.receiver.WifiTestEventReceiver;
import com.alvavia.purifylcd.devicetest.service.WifiTestService;
import com.alvavia.purifylcd.facade.ConfigurationFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The factory Wi-Fi test: a broadcast to WifiTestEventReceiver starts WifiTestService, which
 * joins the test network and reports WIFI_CONNECTED once, or WIFI_NOT_CONNECTED on an auth error.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTestServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the explicit broadcast to the receiver and idles so it runs. It then builds and
     * creates the service from the intent the receiver started, because Robolectric records a
     * started service without running it.
     */
    private ServiceController<WifiTestService> startByBroadcast() {
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, WifiTestEventReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WifiTestService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(WifiTestService.class, started).create();
    }

    /** The last WIFI_ broadcast so far, once it is the expected one or after 5 s. */
    private String lastReport(String expected) throws InterruptedException {
        // Each round idles the main looper so queued broadcasts are delivered, then sleeps 50 ms
        // for work on other threads, for at most 100 rounds. It returns the last report even when
        // that is not the expected one, so the caller's assertEquals shows the actual report.
        for (int i = 0; i < 100 && !expected.equals(last()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return last();
    }

    private String last() {
        List<String> actions = reports();
        // null when no WIFI_ action has been sent yet.
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    private List<String> reports() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction() != null && i.getAction().startsWith("WIFI_")) actions.add(i.getAction());
        }
        return actions;
    }

    /** The active network as the service's connectivity watch reads it at start and on CONNECTIVITY_ACTION. */
    private void activeNetwork(boolean connected) {
        // Both states use TYPE_MOBILE, so only the connected flag changes between calls.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE,
                0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void reportsConnectedOrNotConnected() throws Exception {
        activeNetwork(false);   // the watch's first reading reports nothing
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(
                "AmpliFiAirWiFi-2G", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        new ConfigurationFacade(app);   // MainActivity's, registered in the same process
        ServiceController<WifiTestService> service = startByBroadcast();
        // WifiConfiguration keeps SSIDs in double quotes, hence the quoted name in the first
        // configured network.
        assertEquals("\"AmpliFiAirWiFi-2G\"", wifi.getConfiguredNetworks().get(0).SSID);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[WIFI_SERVICE_LAUNCHED]", reports().toString());   // waits for the network
        // A Wi-Fi network in the CONNECTED state, used again for the join at the end.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        assertEquals("WIFI_CONNECTED", lastReport("WIFI_CONNECTED"));
        // A second of real time lets any repeated report appear before the count is taken.
        Thread.sleep(1000);
        assertEquals("answered once", 1, Collections.frequency(reports(), "WIFI_CONNECTED"));
        service.destroy();
        // A connected active network and a CONNECTIVITY_ACTION after destroy must not add a
        // report; the count stays at 1.
        activeNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals("a destroyed service no longer reports", 1, Collections.frequency(reports(), "WIFI_CONNECTED"));

        // a second start; the network refuses the password
        activeNetwork(false);
        startByBroadcast();
        // A supplicant change to DISCONNECTED carrying ERROR_AUTHENTICATING is how the refused
        // password arrives.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WIFI_NOT_CONNECTED", lastReport("WIFI_NOT_CONNECTED"));
        // Two WIFI_SERVICE_LAUNCHED reports, one for each start.
        assertEquals(2, Collections.frequency(reports(), "WIFI_SERVICE_LAUNCHED"));
        // the service's facade alone goes back to the previous network, and that join is answered once
        int before = reports().size();
        // The same connected broadcast as before. After 1.5 s, exactly one new WIFI_ report must
        // have been added.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        assertEquals(before + 1, reports().size());
    }
}
