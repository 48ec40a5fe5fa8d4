/*
 * Realm record for an LED light level and an auto flag, with the primary key fixed at 1 by both
 * constructors.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LedLightState extends RealmObject {
    @PrimaryKey
    public long id;

    private Integer lightLevel;
    private boolean isAuto;

    public boolean isAuto() {
        return isAuto;
    }

    public Integer getLightLevel() {
        return lightLevel;
    }

    public LedLightState() {
        this.id = 1;
        this.isAuto = true;
    }

    /**
     * isAuto is first set to true and then overwritten, so the argument decides the final value;
     * lightLevel is boxed and may be null.
     */
    public LedLightState(Integer lightLevel, boolean isAuto) {
        this.id = 1;
        this.isAuto = true;

        this.lightLevel = lightLevel;
        this.isAuto = isAuto;
    }
}
