/*
 * Realm room entry with name n and uid, held in a DbHome room list; like DbHome, it declares no
 * primary key.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class DbRoom implements RealmModel {

    private String n;
    private String uid;

    public DbRoom() {}

    public DbRoom(String n, String uid) {
        this.n = n;
        this.uid = uid;
    }

    public String getN() {
        return n;
    }

    public String getUid() {
        return uid;
    }
}
