package com.alvavia.models.api.events;

/**
 * A status text (server started, client connected, ...).
 */
public class Message {
    private String msg;

    public Message(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
