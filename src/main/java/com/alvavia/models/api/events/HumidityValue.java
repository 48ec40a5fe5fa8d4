package com.alvavia.models.api.events;

/**
 * Relative humidity in hundredths of a percent (4550 is 45.5 %).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class HumidityValue {
    private int v;

    public HumidityValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
