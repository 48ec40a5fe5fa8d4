/*
 * Exercises the network-setup requests a phone sends over the WebSocket. Each test starts from a
 * fresh HostWifi installed over a temporary file that lists four networks, one per line, each with
 * name, security, signal level and an optional key. After that the app starts and an ApiTestClient
 * connects as the phone. Each request is JSON with a type t and a sequence sq, and phone.await
 * matches the reply on both, returning null when none comes in time. Between requests the tests
 * inspect HostWifi and its shadow to check what the app did to the saved networks, the hotspot and
 * the Bluetooth adapter.
 */
package com.alvavia.purifylcd.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alvavia.purifylcd.MainActivity;
import com.alvavia.purifylcd.host.HostWifi;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * A7: network setup asked by a phone over the WebSocket, with the host's Wi-Fi radio (HostWifi).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSetupTest {

    private ActivityController<MainActivity> app;
    private ApiTestClient phone;
    private Application context;
    /**
     * The platform's own WifiManager, kept so a test can swap it back in to act as a platform
     * without the hotspot switch.
     */
    private WifiManager platform;
    private HostWifi wifi;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        platform = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        File networks = File.createTempFile("wifi-networks", ".txt");
        networks.deleteOnExit();
        // Home is WPA2 at -40, Office WPA at -55, Old WEP at -60, Cafe open at -70 with no key;
        // the join and scan assertions below are derived from these rows.
        Files.write(networks.toPath(), Arrays.asList("Home WPA2 -40 secret123", "Office WPA -55 office-key", "Old WEP -60 old-key", "Cafe Open -70"));
        // Installed before the app starts, and the returned HostWifi is what the tests inspect and
        // manipulate.
        wifi = HostWifi.install(context, networks);
        app = ApiTestClient.startApp();
        phone = ApiTestClient.open();
    }

    @After
    public void stop() throws Exception {
        // The phone's socket is closed first, then the app is stopped.
        phone.close();
        ApiTestClient.stopApp(app);
    }

    @Test
    public void connectsToWifiAndListsTheScan() throws Exception {
        // A saved network added up front, so the test can check later that joining Home removes
        // it.
        int oldId = wifi.addNetwork(config("Old", "old-key"));
        // Home is WPA2 and this request has no psw, so the join is refused with a password
        // message.
        phone.send("{\"t\":72,\"sq\":2,\"ssid\":\"Home\",\"hid\":0}");
        assertEquals("This WiFi needs a password", phone.await(72, 2, 5000).get("rmsg").getAsString());

        phone.send("{\"t\":72,\"sq\":3,\"ssid\":\"Home\",\"psw\":\"secret123\",\"hid\":0}");
        JsonObject reply = phone.await(72, 3, 10000);
        // A successful join answers r 0 with the network's ssid, c 3 for its WPA2 row and l -40,
        // its signal level from the file.
        assertEquals(0, reply.get("r").getAsInt());
        assertEquals("Home", reply.get("ssid").getAsString());
        assertEquals(3, reply.get("c").getAsInt());
        assertEquals(-40, reply.get("l").getAsInt());
        // Waits another second for the same sq and expects nothing, so a join produces exactly one
        // reply.
        assertNull("one reply", phone.await(72, 3, 1000));
        // Old has been removed, which leaves the new Home entry first; its key is stored wrapped
        // in quotes.
        WifiConfiguration home = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"secret123\"", home.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(home.networkId));
        assertFalse("the old network is forgotten", wifi.getConfiguredNetworks().stream().anyMatch(c -> c.networkId == oldId));

        // A type 72 request without an ssid reports the current network instead of joining one.
        phone.send("{\"t\":72,\"sq\":4}");
        assertEquals("Home", phone.await(72, 4, 5000).get("ssid").getAsString());

        // a network out of reach never answers the join: it fails after the wait
        phone.send("{\"t\":72,\"sq\":7,\"ssid\":\"Away\",\"psw\":\"away-key\",\"hid\":0}");
        // Away is not in the network list, so no reply arrives within a second of real time.
        assertNull(phone.await(72, 7, 1000));
        // Advancing the main looper 30 s of simulated time lets the app's join wait expire, which
        // produces the failure reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("could not connect to the network", phone.await(72, 7, 5000).get("rmsg").getAsString());

        // Makes the next addNetwork fail; Cafe is open, so the request needs no password and
        // reaches that step.
        shadowOf(wifi).setAddNetworkFailure();
        phone.send("{\"t\":72,\"sq\":5,\"ssid\":\"Cafe\",\"hid\":0}");
        assertEquals("Can not get netID", phone.await(72, 5, 5000).get("rmsg").getAsString());

        phone.send("{\"t\":73,\"sq\":6}");
        JsonArray list = phone.await(73, 6, 5000).getAsJsonArray("p");
        // All four networks from the file come back in file order, and c maps security as WPA2 3,
        // WPA 2, WEP 1, open 0.
        assertEquals(4, list.size());
        int[] codes = {3, 2, 1, 0};
        for (int i = 0; i < 4; i++) assertEquals(codes[i], list.get(i).getAsJsonObject().get("c").getAsInt());
        assertEquals("Home", list.get(0).getAsJsonObject().get("s").getAsString());
        assertEquals(-70, list.get(3).getAsJsonObject().get("l").getAsInt());
    }

    @Test
    public void aWrongPasswordFallsBackToThePreviousNetwork() throws Exception {
        // Old and Cafe are both saved, but only Old is enabled; Cafe is saved last to tell the
        // network in use apart from the last one saved.
        int oldId = wifi.addNetwork(config("Old", "old-key"));
        wifi.addNetwork(config("Cafe", null));   // saved too: the panel goes back to the network in use, not the last saved
        wifi.enableNetwork(oldId, true);
        // Polls for at most 100 times 50 ms, about 5 s, until the connection info reports Old.
        for (int i = 0; i < 100 && wifi.getConnectionInfo().getNetworkId() != oldId; i++) Thread.sleep(50);
        phone.send("{\"t\":72,\"sq\":3,\"ssid\":\"Home\",\"psw\":\"wrong\",\"hid\":0}");
        JsonObject reply = phone.await(72, 3, 5000);
        // A wrong password answers r 2 with the authentication message.
        assertEquals(2, reply.get("r").getAsInt());
        assertEquals("there was a problem authenticating", reply.get("rmsg").getAsString());
        // The fallback re-enables Old, the network in use, rather than Cafe.
        assertEquals(oldId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // No saved Home entry may be left enabled after the failed join.
        assertFalse(wifi.getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"Home\"") && shadowOf(wifi).isNetworkEnabled(c.networkId)));
        // The same sq 3 gets a second reply once the device is back on Old, reporting that
        // network's ssid.
        assertEquals("back on the old network", "Old", phone.await(72, 3, 5000).get("ssid").getAsString());
    }

    @Test
    public void switchesHotspotAndBluetooth() throws Exception {
        // a platform without the hotspot switch
        shadowOf(context).setSystemService(Context.WIFI_SERVICE, platform);
        // With the platform's WifiManager in place the hotspot request fails with its error
        // message.
        phone.send("{\"t\":71,\"sq\":2,\"on\":1}");
        assertEquals("Can't change hotspot state", phone.await(71, 2, 5000).get("rmsg").getAsString());

        // HostWifi is put back, and from here the hotspot switch works.
        shadowOf(context).setSystemService(Context.WIFI_SERVICE, wifi);
        phone.send("{\"t\":71,\"sq\":3,\"on\":1}");
        JsonObject on = phone.await(71, 3, 5000);
        assertEquals(0, on.get("r").getAsInt());
        // The reply carries the hotspot's SSID and key as the configuration holds them, and
        // turning the hotspot on turns Wi-Fi off.
        assertEquals(wifi.getWifiApConfiguration().SSID, on.get("ssid").getAsString());
        assertEquals(wifi.getWifiApConfiguration().preSharedKey, on.get("psw").getAsString());
        assertTrue(wifi.apOn);
        assertFalse(wifi.isWifiEnabled());
        phone.send("{\"t\":71,\"sq\":4,\"on\":0}");
        // Turning the hotspot off brings Wi-Fi back on.
        assertEquals(0, phone.await(71, 4, 5000).get("on").getAsInt());
        assertFalse(wifi.apOn);
        assertTrue(wifi.isWifiEnabled());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Type 70 switches the default Bluetooth adapter, and each reply's on value echoes the new
        // state.
        phone.send("{\"t\":70,\"sq\":5,\"on\":0}");
        assertEquals(0, phone.await(70, 5, 5000).get("on").getAsInt());
        assertFalse(adapter.isEnabled());
        phone.send("{\"t\":70,\"sq\":6,\"on\":1}");
        assertEquals(1, phone.await(70, 6, 5000).get("on").getAsInt());
        assertTrue(adapter.isEnabled());
    }

    /**
     * Wraps the SSID, and the key when there is one, in double quotes; a null key stays null for
     * an open network.
     */
    private static WifiConfiguration config(String ssid, String key) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.preSharedKey = key == null ? null : "\"" + key + "\"";
        return c;
    }
}
