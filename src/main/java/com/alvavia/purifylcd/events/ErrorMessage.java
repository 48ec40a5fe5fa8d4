package com.alvavia.purifylcd.events;

/**
 * Error text to show to the user.
 */
public class ErrorMessage {
    private String msg;

    public ErrorMessage(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
