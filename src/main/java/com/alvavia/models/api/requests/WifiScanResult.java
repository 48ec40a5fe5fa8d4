/*
 * Holds one scan entry with public fields: SSID s, capabilities c and level l.
 */
package com.alvavia.models.api.requests;

public class WifiScanResult {
    public WifiScanResult(String SSID, int capabilities, int level) {
        // Only an SSID of exactly "0x" becomes null. Unlike SetWifiRequest.setSsid, quotes are not
        // stripped and NONE is not checked.
        this.s = SSID != null && SSID.equals("0x") ? null : SSID;
        this.c = capabilities;
        this.l = level;
    }

    public String s;
    public int c;
    public int l;

    @Override
    public String toString() {
        // Prints level before capabilities, the reverse of the constructor's argument order.
        return String.format("[WifiScanResult] => SSID: '%s', level: '%d', capabilities: '%d'",
                this.getSSID(), this.getLevel(), this.getCapabilities());
    }

    public String getSSID() {
        return s;
    }

    public int getCapabilities() {
        return c;
    }

    public int getLevel() {
        return l;
    }
}
