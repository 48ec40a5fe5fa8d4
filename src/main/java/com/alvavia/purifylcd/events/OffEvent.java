/*
 * Carries a single off flag, fixed at construction and read through isOff.
 */
package com.alvavia.purifylcd.events;

public class OffEvent {
    private boolean off;

    public OffEvent(boolean off) {
        this.off = off;
    }

    public boolean isOff() {
        return off;
    }
}
