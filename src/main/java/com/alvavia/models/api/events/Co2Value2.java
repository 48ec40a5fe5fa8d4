package com.alvavia.models.api.events;

/**
 * Second CO2 sensor value, whole units.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class Co2Value2 {
    private int v;

    public Co2Value2(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
