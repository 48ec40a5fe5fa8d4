package com.alvavia.models.api.events;

/**
 * PM2.5 reading in hundredths of µg/m³ (1234 is 12.34).
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class DustValue {
    private int v;

    public DustValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
