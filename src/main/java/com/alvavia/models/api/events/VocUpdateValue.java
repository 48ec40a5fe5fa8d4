package com.alvavia.models.api.events;

/**
 * VOC sensor update rate as reported by the board.
 * Only one public constructor, taking an int: UsbCommandFacade.sendData builds it by reflection.
 */
public class VocUpdateValue {
    private int v;

    public VocUpdateValue(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
