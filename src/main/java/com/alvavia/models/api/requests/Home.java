/*
 * A named home with its room list and its own uid. getRoom scans the rooms in order and returns
 * the first whose uid equals the one given.
 */
package com.alvavia.models.api.requests;

import java.util.List;

import lombok.Getter;

@Getter
public class Home {
    private String n;
    private List<Room> r;
    private String uid;

    public Home(String n, List<Room> r, String uid) {
        this.n = n;
        this.r = r;
        this.uid = uid;
    }

    public Home() {
    }

    public Room getRoom(String roomUid) {
        // A null uid or a missing room list returns null instead of throwing.
        if (roomUid != null && r != null) {
            for (Room room : r) {
                if (room.getUid() != null && room.getUid().equals(roomUid)) {
                    return room;
                }
            }
        }
        return null;
    }
}
