package com.alvavia.models.api.events;

/**
 * VOC reading, whole units.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class VocValue {
    private int v;

    public VocValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
