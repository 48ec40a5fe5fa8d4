package com.alvavia.ssoandroidconsumer.rtc.stub;

/**
 * Callback of an SSOListener with every event ignored: override the ones wanted.
 * SSOListener.withCallback sets tag to the listener's tag.
 */
public class SSOListenerEventCallbackStub {

    public String tag;

    /**
     * @param localSdp the answer, with its candidates, to send back to the offering peer
     */
    public void onIceCompleted(String localSdp) {
    }

    public void onIceDisconnected() {
    }

    public void onDataChannelOpened() {
    }

    public void onDataChannelDataArrived(byte[] data) {
    }
}
