package com.alvavia.models.api.events;

/**
 * Motor speed step (register 3).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class MotorSpeed {
    private int v;

    public MotorSpeed(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
