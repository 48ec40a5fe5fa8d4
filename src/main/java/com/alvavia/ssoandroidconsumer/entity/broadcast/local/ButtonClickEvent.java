package com.alvavia.ssoandroidconsumer.entity.broadcast.local;

/**
 * A button of the local debug UI was clicked; button names it.
 */
public class ButtonClickEvent {
    public final String button;

    public ButtonClickEvent(String button) {
        this.button = button;
    }
}
