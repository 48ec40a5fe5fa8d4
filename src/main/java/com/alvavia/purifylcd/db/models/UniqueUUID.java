/*
 * Realm object holding a single uuid string; the primary key always starts at 1, so every instance
 * built here maps to the same one row.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UniqueUUID extends RealmObject{

    @PrimaryKey
    private long id = 1;

    private String uuid;

    public UniqueUUID() {
    }

    public UniqueUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
