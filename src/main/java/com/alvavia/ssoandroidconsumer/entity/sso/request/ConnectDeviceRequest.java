package com.alvavia.ssoandroidconsumer.entity.sso.request;

/**
 * Body of POST devices/{id}/connect: the caller's WebRTC offer for the device.
 */
public class ConnectDeviceRequest {
    public String sdp;

    public ConnectDeviceRequest(String sdp) {
        this.sdp = sdp;
    }
}
