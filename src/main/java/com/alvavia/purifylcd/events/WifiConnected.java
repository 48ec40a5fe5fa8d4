/*
 * Wraps one SetWifiRequest: the constructor keeps the reference it is given, and getRequest
 * returns that same object.
 */
package com.alvavia.purifylcd.events;

import com.alvavia.models.api.requests.SetWifiRequest;

public class WifiConnected {
    private SetWifiRequest request;

    public WifiConnected(SetWifiRequest request) {
        this.request = request;
    }

    public SetWifiRequest getRequest() {
        return request;
    }
}
