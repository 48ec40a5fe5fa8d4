package com.alvavia.ssoandroidconsumer.websocket.client;

/**
 * Limits of the WebSocket clients built on koush AndroidAsync.
 */
public class WsKoushClient {

    /**
     * Most WebRTC peers kept at once; the oldest is dropped beyond it.
     */
    public static int MAX_WEBRTC_CLIENTS = 20;
}
