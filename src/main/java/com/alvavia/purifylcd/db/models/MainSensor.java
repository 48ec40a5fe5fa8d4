/*
 * Realm record keeping one integer sensor mode. Both constructors set the primary key to 1, and
 * sensorMode stays 0 unless the second constructor supplies it.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MainSensor extends RealmObject {
    @PrimaryKey
    long id;
    private int sensorMode;

    public MainSensor() {
        this.id = 1;
    }

    public MainSensor(int sensorMode) {
        this.id = 1;
        this.sensorMode = sensorMode;
    }

    public int getSensorMode() {
        return sensorMode;
    }
}
