package com.alvavia.models.api.events;

/**
 * Second VOC sensor value, whole units.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class VocValue2 {
    private int v;

    public VocValue2(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
