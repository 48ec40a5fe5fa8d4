/*
 * Carries a connected flag and a signal strength int, with no range check on strength. The
 * connected field is declared after the constructor but is still assigned there.
 */
package com.alvavia.purifylcd.events;

public class WifiStatus {
    private int strength;

    public WifiStatus(boolean connected, int strength) {
        this.connected = connected;
        this.strength = strength;
    }

    private boolean connected;

    public int getStrength() {
        return strength;
    }

    public boolean isConnected() {
        return connected;
    }
}
