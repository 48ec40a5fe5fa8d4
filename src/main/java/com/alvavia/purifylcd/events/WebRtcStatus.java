/*
 * Carries one connected flag, set in the constructor and read through isConnected.
 */
package com.alvavia.purifylcd.events;

public class WebRtcStatus {
    private boolean connected;

    public WebRtcStatus(boolean isConnected) {
        this.connected = isConnected;
    }

    public boolean isConnected() {
        return connected;
    }
}
