package com.alvavia.models.api.events;

/**
 * Third VOC sensor value, whole units.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class VocValue3 {
    private int v;

    public VocValue3(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
