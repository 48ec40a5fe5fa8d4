package com.alvavia.ssoandroidconsumer.entity.websocket;

/**
 * Outcome of an SSO WebSocket exchange: {"success":true,"sdp":"<answer>"} from a device that
 * accepted an offer, {"success":true} or {"success":false,"error":"..."} from the server.
 */
public class WSSDPSuccess {
    public boolean success;
    public String sdp;
    public String error;

    public WSSDPSuccess(boolean success, String sdp) {
        this.success = success;
        this.sdp = sdp;
    }
}
