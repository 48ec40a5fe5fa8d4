/*
 * Carries a board update state: isUpdating is fixed by the constructor, while success (false by
 * default) and msg (null by default) are set through setters that return this, so they can be
 * chained after new.
 */
package com.alvavia.purifylcd.events;

public class BoardUpdating {
    boolean isUpdating;
    boolean isSucces;
    private String msg;

    public BoardUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    public boolean isSucces() {
        return isSucces;
    }

    public BoardUpdating setSuccess(boolean success) {
        this.isSucces = success;
        return this;
    }

    public BoardUpdating setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getMsg() {
        return msg;
    }
}
