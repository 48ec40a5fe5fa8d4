package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alvavia.purifylcd.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * A7: network setup asked by a phone over the WebSocket, on Robolectric's Wi-Fi shadows; the test plays the
 * Wi-Fi system's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSetupTest {

    private ActivityController<MainActivity> app;
    private ApiTestClient phone;
    private Context context;
    private WifiManager wifi;

    /** A WifiManager of a platform that still has the hidden hotspot switch. */
    public static class ApWifiManager extends WifiManager {
        public boolean apOn;

        public ApWifiManager(Context context) {
            super(context, ReflectionHelpers.createNullProxy(IWifiManager.class), Looper.getMainLooper());
        }

        public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            apOn = enabled;
            return true;
        }
    }

    @Before
    public void start() throws Exception {
        app = ApiTestClient.startApp();
        phone = ApiTestClient.open();
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "[WPA2-PSK-CCMP][ESS]", -40),
                scan("Office", "[WPA-PSK-TKIP][ESS]", -55), scan("Old", "[WEP][ESS]", -60), scan("Cafe", "[ESS]", -70)));
    }

    @After
    public void stop() throws Exception {
        phone.close();
        ApiTestClient.stopApp(app);
    }

    @Test
    public void connectsToWifiAndListsTheScan() throws Exception {
        int oldId = wifi.addNetwork(config("Old"));
        phone.send("{\"t\":72,\"sq\":2,\"ssid\":\"Home\",\"hid\":0}");
        assertEquals("This WiFi needs a password", phone.await(72, 2, 5000).get("rmsg").getAsString());

        phone.send("{\"t\":72,\"sq\":3,\"ssid\":\"Home\",\"psw\":\"secret123\",\"hid\":0}");
        WifiConfiguration home = awaitConnecting("Home");
        assertEquals("\"secret123\"", home.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(home.networkId));
        // the system connects: both broadcasts are on their way when the receiver handles the first
        connected(home.networkId, "Home");
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject reply = phone.await(72, 3, 10000);
        assertEquals(0, reply.get("r").getAsInt());
        assertEquals("Home", reply.get("ssid").getAsString());
        assertEquals(3, reply.get("c").getAsInt());
        assertEquals(-40, reply.get("l").getAsInt());
        assertNull("one reply", phone.await(72, 3, 1000));
        assertFalse("the old network is forgotten", wifi.getConfiguredNetworks().stream().anyMatch(c -> c.networkId == oldId));

        phone.send("{\"t\":72,\"sq\":4}");
        assertEquals("Home", phone.await(72, 4, 5000).get("ssid").getAsString());

        shadowOf(wifi).setAddNetworkFailure();
        phone.send("{\"t\":72,\"sq\":5,\"ssid\":\"Cafe\",\"hid\":0}");
        assertEquals("Can not get netID", phone.await(72, 5, 5000).get("rmsg").getAsString());

        phone.send("{\"t\":73,\"sq\":6}");
        JsonArray list = phone.await(73, 6, 5000).getAsJsonArray("p");
        assertEquals(4, list.size());
        int[] codes = {3, 2, 1, 0};
        for (int i = 0; i < 4; i++) assertEquals(codes[i], list.get(i).getAsJsonObject().get("c").getAsInt());
        assertEquals("Home", list.get(0).getAsJsonObject().get("s").getAsString());
        assertEquals(-70, list.get(3).getAsJsonObject().get("l").getAsInt());
    }

    @Test
    public void aWrongPasswordFallsBackToThePreviousNetwork() throws Exception {
        int oldId = wifi.addNetwork(config("Old"));
        connected(oldId, "Old");
        phone.send("{\"t\":72,\"sq\":3,\"ssid\":\"Home\",\"psw\":\"wrong\",\"hid\":0}");
        WifiConfiguration home = awaitConnecting("Home");
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject reply = phone.await(72, 3, 5000);
        assertEquals(2, reply.get("r").getAsInt());
        assertEquals("there was a problem authenticating", reply.get("rmsg").getAsString());
        assertEquals(oldId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertFalse(shadowOf(wifi).isNetworkEnabled(home.networkId));
    }

    @Test
    public void switchesHotspotAndBluetooth() throws Exception {
        // this platform has no hotspot switch
        phone.send("{\"t\":71,\"sq\":2,\"on\":1}");
        assertEquals("Can't change hotspot state", phone.await(71, 2, 5000).get("rmsg").getAsString());

        ApWifiManager ap = new ApWifiManager(context);
        WifiConfiguration apConfig = config("PuriFi-AP");
        apConfig.SSID = "PuriFi-AP";
        apConfig.preSharedKey = "hotspot-pass";
        ap.setWifiApConfiguration(apConfig);
        ap.setWifiEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.WIFI_SERVICE, ap);
        phone.send("{\"t\":71,\"sq\":3,\"on\":1}");
        JsonObject on = phone.await(71, 3, 5000);
        assertEquals(0, on.get("r").getAsInt());
        assertEquals("PuriFi-AP", on.get("ssid").getAsString());
        assertEquals("hotspot-pass", on.get("psw").getAsString());
        assertTrue(ap.apOn);
        assertFalse(ap.isWifiEnabled());
        phone.send("{\"t\":71,\"sq\":4,\"on\":0}");
        assertEquals(0, phone.await(71, 4, 5000).get("on").getAsInt());
        assertFalse(ap.apOn);
        assertTrue(ap.isWifiEnabled());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        phone.send("{\"t\":70,\"sq\":5,\"on\":0}");
        assertEquals(0, phone.await(70, 5, 5000).get("on").getAsInt());
        assertFalse(adapter.isEnabled());
        phone.send("{\"t\":70,\"sq\":6,\"on\":1}");
        assertEquals(1, phone.await(70, 6, 5000).get("on").getAsInt());
        assertTrue(adapter.isEnabled());
    }

    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = capabilities;
        r.level = level;
        return r;
    }

    private static WifiConfiguration config(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        return c;
    }

    /** The Wi-Fi system's state once connected to a network. */
    private void connected(int networkId, String ssid) {
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setNetworkId(networkId).setRssi(-40).build());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Waits until the app has configured the network and listens for the outcome of connecting to it. */
    private WifiConfiguration awaitConnecting(String ssid) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)).size() == 1) {
                for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                    if (c.SSID.equals("\"" + ssid + "\"")) return c;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(ssid + " not being connected");
    }
}
