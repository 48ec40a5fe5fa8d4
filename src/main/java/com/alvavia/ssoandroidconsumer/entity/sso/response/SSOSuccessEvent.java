package com.alvavia.ssoandroidconsumer.entity.sso.response;

/**
 * Reply to a call that only reports success (DELETE devices/{id}).
 */
public class SSOSuccessEvent {
    public boolean success;
}
