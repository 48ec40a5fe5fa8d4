/*
 * Realm home entry with name n, uid, and its rooms r as a RealmList of DbRoom. It uses @RealmClass
 * with RealmModel instead of extending RealmObject, and declares no primary key.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class DbHome implements RealmModel {

    private String n;
    private RealmList<DbRoom> r;
    private String uid;

    public DbHome(String n, RealmList<DbRoom> r, String uid) {
        this.n = n;
        this.r = r;
        this.uid = uid;
    }

    public DbHome() {

    }

    public String getN() {
        return n;
    }

    public RealmList<DbRoom> getR() {
        return r;
    }

    public String getUid() {
        return uid;
    }
}
