/*
 * Carries whether silent mode is enabled; isOn returns the value given to the constructor.
 */
package com.alvavia.purifylcd.events;

public class SilentModeEvent {
    boolean isOn;

    public SilentModeEvent(boolean isSilentEnabled) {
        this.isOn = isSilentEnabled;
    }

    public boolean isOn() {
        return isOn;
    }
}
