/*
 * Carries a room name string, set in the constructor and read through getName.
 */
package com.alvavia.purifylcd.events;

public class RoomNameEvent {
    private String name;

    public RoomNameEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
