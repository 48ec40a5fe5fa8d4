package com.alvavia.models.api.events;

/**
 * Motor dimming time (register value).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class MotorDimming {
    private int v;

    public MotorDimming(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
