/*
 * Realm object holding one userDb string; the primary key always starts at 1 and has no setter, so
 * every instance maps to the same single row.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserPasswordDb extends RealmObject {

    @PrimaryKey
    private long id = 1;

    private String userDb;

    public UserPasswordDb() {

    }

    public UserPasswordDb(String userDb) {
        this.userDb = userDb;
    }

    public String getUserDb() {
        return userDb;
    }
}
