/*
 * Holds two strings, n and uid, set only by the two-argument constructor; the empty constructor
 * leaves both null.
 */
package com.alvavia.models.api.requests;

public class Room {
    private String n;
    private String uid;

    public Room() {
    }

    public Room(String n, String uid) {
        this.n = n;
        this.uid = uid;
    }

    public String getN() {
        return n;
    }

    public String getUid() {
        return uid;
    }
}
