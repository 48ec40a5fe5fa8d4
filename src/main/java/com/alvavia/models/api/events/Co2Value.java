package com.alvavia.models.api.events;

/**
 * CO2 reading in ppm (register 22).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class Co2Value {
    private int v;

    public Co2Value(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
