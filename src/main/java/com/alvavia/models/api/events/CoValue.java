package com.alvavia.models.api.events;

/**
 * CO reading in ppm (register 13).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class CoValue {
    private int v;

    public CoValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
