/*
 * Holds an RTC-open flag and a web client count; isAny is true when the count is above zero or the
 * flag is set, so (false, 0) gives false.
 */
package com.alvavia.purifylcd.events;

public class MobileClients {
    boolean rtcOpen;
    int webClients;

    public MobileClients(boolean rtcOpen, int webClients) {
        this.webClients = webClients;
        this.rtcOpen = rtcOpen;
    }

    public boolean isAny() {
        return webClients > 0 || rtcOpen;
    }
}
