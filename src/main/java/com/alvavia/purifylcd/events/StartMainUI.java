/*
 * Carries a light hardware flag from the constructor and exposes it through isLight.
 */
package com.alvavia.purifylcd.events;

public class StartMainUI {
    private boolean light;

    public StartMainUI(boolean lightHardware) {
        this.light = lightHardware;
    }

    public boolean isLight() {
        return light;
    }
}
