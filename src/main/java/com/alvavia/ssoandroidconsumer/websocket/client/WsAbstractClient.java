package com.alvavia.ssoandroidconsumer.websocket.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A client of the SSO WebSocket. Messages go out as BinaryMessages whose header carries a request
 * id: a new id from getNextCounter() for a request, the id of the server's last request
 * (mLastRequestId, set through setLastRequestId) for a reply to it.
 */
public abstract class WsAbstractClient {

    /**
     * Names this connection in the events it posts.
     */
    public String tag;

    protected Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    protected int mLastRequestId;

    private int mCounter;

    public WsAbstractClient(String tag) {
        this.tag = tag;
    }

    /**
     * Ids start at 1.
     */
    protected synchronized int getNextCounter() {
        return ++mCounter;
    }

    public void setLastRequestId(int lastRequestId) {
        mLastRequestId = lastRequestId;
    }

    /**
     * Opens the WebSocket to url.
     */
    protected abstract void request(String url);

    public abstract void sendJson(Object object);

    /**
     * @param replyTo "response" to answer the server's last request, null to send a new request
     */
    public abstract void sendJson(Object object, String replyTo);
}
