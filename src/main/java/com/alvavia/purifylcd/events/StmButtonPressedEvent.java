/*
 * Carries a pressed flag, set once in the constructor and returned by isPressed.
 */
package com.alvavia.purifylcd.events;

public class StmButtonPressedEvent {
    private boolean pressed;

    public StmButtonPressedEvent(boolean isPressed) {
        this.pressed = isPressed;
    }

    public boolean isPressed() {
        return pressed;
    }
}
