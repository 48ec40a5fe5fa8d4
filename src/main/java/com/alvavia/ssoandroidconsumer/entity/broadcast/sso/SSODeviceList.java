package com.alvavia.ssoandroidconsumer.entity.broadcast.sso;

import com.alvavia.ssoandroidconsumer.entity.sso.response.SSODevice;

import java.util.List;

/**
 * The devices of the logged-in SSO user (reply to GET devices).
 */
public class SSODeviceList {
    public final List<SSODevice> devices;

    public SSODeviceList(List<SSODevice> devices) {
        this.devices = devices;
    }
}
