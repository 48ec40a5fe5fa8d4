package com.alvavia.ssoandroidconsumer.entity.sso.response;

/**
 * Reply to POST devices/{id}/connect: the device's WebRTC answer.
 */
public class SSOAnswerResponse {
    public boolean success;
    public String sdp;
}
