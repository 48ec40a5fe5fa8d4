package com.alvavia.models.api.events;

/**
 * CO sensor update rate as reported by the board.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class CoUpdateValue {
    private int v;

    public CoUpdateValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
