package com.alvavia.ssoandroidconsumer.entity.sso.request;

/**
 * Body of POST devices/adoption-key: asks the SSO server for an adoption key for the device with
 * this MAC.
 */
public class AdoptionKeyRequest {
    public String mac;

    public AdoptionKeyRequest(String mac) {
        this.mac = mac;
    }
}
