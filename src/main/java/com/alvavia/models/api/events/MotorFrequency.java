package com.alvavia.models.api.events;

/**
 * Motor frequency (register value, not the index).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class MotorFrequency {
    private int v;

    public MotorFrequency(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
