package com.alvavia.models.api.events;

/**
 * Temperature in hundredths of a degree Celsius (2350 is 23.5 °C).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class TemperatureValue {
    private int v;

    public TemperatureValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
