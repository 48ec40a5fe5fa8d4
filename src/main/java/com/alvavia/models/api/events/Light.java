package com.alvavia.models.api.events;

/**
 * Ambient light reading in lux.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class Light {
    private int v;

    public Light(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
