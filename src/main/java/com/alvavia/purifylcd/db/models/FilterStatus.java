/*
 * Single-row Realm record of filter usage, minutesWorked and lastTimeUpdated, keyed by a filterId
 * fixed at 1 in both constructors. It has setters, and on a managed instance Realm accepts those
 * writes only inside a write transaction.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class FilterStatus extends RealmObject {

    @PrimaryKey
    private int filterId;
    private long minutesWorked;
    private Date lastTimeUpdated;

    public FilterStatus() {
        this.filterId = 1;
    }

    public FilterStatus(long minutesWorked, Date lastTimeUpdated) {
        this.filterId = 1;
        this.minutesWorked = minutesWorked;
        this.lastTimeUpdated = lastTimeUpdated;
    }

    public long getMinutesWorked() {
        return minutesWorked;
    }

    public void setMinutesWorked(long minutesWorked) {
        this.minutesWorked = minutesWorked;
    }

    public Date getLastTimeUpdated() {
        return lastTimeUpdated;
    }

    public void setLastTimeUpdated(Date lastTimeUpdated) {
        this.lastTimeUpdated = lastTimeUpdated;
    }
}
