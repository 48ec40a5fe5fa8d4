package com.alvavia.ssoandroidconsumer.entity.sso.response;

/**
 * Reply to a device registration: the cloud id and license of the device, its owner, and the key
 * it authenticates with.
 */
public class DeviceRegistrationResponse {
    public String deviceId;
    public String license;
    public String ownerId;
    public String authKey;
}
