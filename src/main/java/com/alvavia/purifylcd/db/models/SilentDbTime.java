/*
 * Realm record storing a from-and-to pair of int times under primary key 1, which both
 * constructors set. The setters change either bound in place.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SilentDbTime extends RealmObject {
    @PrimaryKey
    private long id;

    private int timeFrom;
    private int timeTo;

    public SilentDbTime() {
        this.id = 1;
    }

    /**
     * Nothing here orders the two values, so timeFrom may be greater than timeTo.
     */
    public SilentDbTime(int timeFrom, int timeTo) {
        this.id = 1;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
    }

    public int getTimeFrom() {
        return timeFrom;
    }

    public int getTimeTo() {
        return timeTo;
    }

    public void setTimeFrom(int timeFrom) {
        this.timeFrom = timeFrom;
    }

    public void setTimeTo(int timeTo) {
        this.timeTo = timeTo;
    }
}
