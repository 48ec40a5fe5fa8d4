package com.alvavia.models.api.events;

/**
 * Temperature/humidity sensor update rate as reported by the board.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class TempHumUpdateValue {
    private int v;

    public TempHumUpdateValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
