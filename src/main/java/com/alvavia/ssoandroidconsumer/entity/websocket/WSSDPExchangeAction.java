package com.alvavia.ssoandroidconsumer.entity.websocket;

/**
 * The SSO server hands on a remote peer's WebRTC offer: {"action":"sdpExchange","offer":"<sdp>"}.
 * The device answers with a WSSDPSuccess that carries its answer.
 */
public class WSSDPExchangeAction {
    public String action;
    public String offer;
}
