/*
 * Single-row Realm record of mode and fs. Both constructors set id to 1, so every instance targets
 * the same row.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Configuration extends RealmObject {

    @PrimaryKey
    long id;
    public int mode;
    public byte fs;

    public Configuration() {
        this.id = 1;
    }

    public Configuration(int mode, byte fs) {
        this.id = 1;
        this.mode = mode;
        this.fs = fs;
    }

}
