package com.alvavia.ssoandroidconsumer.entity.sso.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of POST devices/register: registers the device with these MACs under the owner who made the
 * adoption key. Same fields as the device's WebSocket "register" action.
 */
public class RegisterDeviceRequest {
    public String adoptionKey;
    public List<String> macs;

    public RegisterDeviceRequest(String adoptionKey, String mac) {
        this.adoptionKey = adoptionKey;
        this.macs = new ArrayList<>();
        this.macs.add(mac);
    }
}
