package com.alvavia.ssoandroidconsumer.entity.websocket;

/**
 * The SSO server's hash (its proof for the challenge a device sent when it authenticated):
 * {"hash":"..."}.
 */
public class WSHashMessage {
    public String hash;
}
