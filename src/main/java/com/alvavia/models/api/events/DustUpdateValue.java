package com.alvavia.models.api.events;

/**
 * Dust sensor update rate as reported by the board.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class DustUpdateValue {
    private int v;

    public DustUpdateValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
