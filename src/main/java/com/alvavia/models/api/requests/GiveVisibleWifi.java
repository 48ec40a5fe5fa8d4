/*
 * Wraps a list of Wi-Fi scan results in a visible-wifi message; the list is stored as passed in
 * and returned as is by getP.
 */
package com.alvavia.models.api.requests;

import com.alvavia.models.commands.JsonType;

import java.util.List;

public class GiveVisibleWifi extends MessageSuperObject {

    private List<WifiScanResult> p;

    @Override
    protected JsonType setObjectType() {
        return JsonType.VISIBLE_WIFI;
    }

    public GiveVisibleWifi(List<WifiScanResult> results) {
        this.p = results;
    }

    public List<WifiScanResult> getP() {
        return p;
    }
}
