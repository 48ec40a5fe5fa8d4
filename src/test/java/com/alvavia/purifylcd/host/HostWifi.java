package com.alvavia.purifylcd.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.os.Parcelable;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A plain stand-in for the device's Wi-Fi radio, installed as the WifiManager (Robolectric's
 * ShadowWifiManager keeps the saved networks and the connection). The visible networks come from a
 * file, one a line {@code SSID SECURITY LEVEL PASSWORD} (SECURITY Open, WEP, WPA or WPA2; no
 * password for Open), read again when it changes; no file, no networks. It has the platform's
 * hidden hotspot switch, setWifiApEnabled. A network enabled to connect is joined a moment later
 * as the radio would: connected when it is visible and its key is the password, with the network
 * and supplicant broadcasts, else refused with ERROR_AUTHENTICATING.
 */
public class HostWifi extends WifiManager {

    private static final long JOIN_MS = 300;

    private final Context context;
    private final File networks;
    private final List<ScanResult> visible = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private long readAt = -1;
    public volatile boolean apOn;

    public HostWifi(Context context, File networks) {
        super(context, ReflectionHelpers.createNullProxy(IWifiManager.class), Looper.getMainLooper());
        this.context = context;
        this.networks = networks;
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "PurifyLCD";
        ap.preSharedKey = "purifylcd";
        setWifiApConfiguration(ap);
        setWifiEnabled(true);
    }

    /** Makes a new radio the application's WifiManager. */
    public static HostWifi install(Application app, File networks) {
        HostWifi wifi = new HostWifi(app, networks);
        shadowOf(app).setSystemService(Context.WIFI_SERVICE, wifi);
        return wifi;
    }

    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        apOn = enabled;
        return true;
    }

    @Override
    public synchronized List<ScanResult> getScanResults() {
        if (networks.lastModified() != readAt) {
            readAt = networks.lastModified();
            visible.clear();
            passwords.clear();
            try {
                for (String line : networks.exists() ? Files.readAllLines(networks.toPath()) : new ArrayList<String>()) {
                    String[] f = line.trim().split("\\s+");
                    if (f.length >= 3) {
                        ScanResult r = new ScanResult();
                        r.SSID = f[0];
                        r.capabilities = f[1].equals("Open") ? "[ESS]" : f[1].equals("WEP") ? "[WEP][ESS]" : "[" + f[1] + "-PSK-CCMP][ESS]";
                        r.level = Integer.parseInt(f[2]);
                        visible.add(r);
                        passwords.put(f[0], f.length > 3 ? f[3] : null);
                    }
                }
            } catch (IOException | NumberFormatException e) {
                System.out.println("wifi networks not read: " + e);
            }
        }
        return new ArrayList<>(visible);
    }

    @Override
    public boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        for (final WifiConfiguration c : getConfiguredNetworks()) {
            if (enabled && attemptConnect && c.networkId == netId) {
                Thread join = new Thread(() -> join(c), "host-wifi-join");
                join.setDaemon(true);
                join.start();
            }
        }
        return enabled;
    }

    /** Robolectric's reconnect joins the last network at once, whatever its key: the join does it here. */
    @Override
    public boolean reconnect() {
        return true;
    }

    private void join(WifiConfiguration c) {
        try {
            Thread.sleep(JOIN_MS);
        } catch (InterruptedException e) {
            return;
        }
        String ssid = c.SSID.replace("\"", "");
        String key = c.preSharedKey != null ? c.preSharedKey : c.wepKeys[0];
        for (ScanResult r : getScanResults()) {
            if (!r.SSID.equals(ssid)) {
                continue;
            }
            if (!Objects.equals(key == null ? null : key.replace("\"", ""), passwords.get(ssid))) {
                context.sendBroadcast(new Intent(SUPPLICANT_STATE_CHANGED_ACTION)
                        .putExtra(EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                        .putExtra(EXTRA_SUPPLICANT_ERROR, ERROR_AUTHENTICATING));
                return;
            }
            shadowOf(this).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).setNetworkId(c.networkId).setRssi(r.level).build());
            NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
            context.sendBroadcast(new Intent(NETWORK_STATE_CHANGED_ACTION).putExtra(EXTRA_NETWORK_INFO, connected));
            context.sendBroadcast(new Intent(SUPPLICANT_STATE_CHANGED_ACTION).putExtra(EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        }
    }
}
