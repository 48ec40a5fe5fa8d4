/*
 * Realm record holding a name string and a uuid string under primary key 1, which the constructor
 * sets. Both fields are public and also have plain getters and setters.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MasterInfo extends RealmObject {

    public String name;
    public String uuid;

    @PrimaryKey
    long id;

    public MasterInfo() {
        this.id =1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
