/*
 * Realm record of the automatic-light flag. Both constructors fix the primary key at 1, so every
 * instance targets the same single row.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AutoLight extends RealmObject {

    @PrimaryKey
    public long id;
    private boolean isAuto;

    public AutoLight() {
        this.id = 1;
    }

    public AutoLight(boolean isAuto) {
        this.id = 1;
        this.isAuto = isAuto;
    }

    public boolean isAuto() {
        return isAuto;
    }
}
