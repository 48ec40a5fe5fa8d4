package com.alvavia.models.api.events;

/**
 * Motor speed in rpm as measured by the board.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class MotorRpm {
    private int v;

    public MotorRpm(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
