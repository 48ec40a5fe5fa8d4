/*
 * Realm-stored record of three strings, with u as the primary key, so a Realm holds at most one
 * record for each u value. The three-argument constructor fills all fields at once, and the
 * setters replace them one at a time.
 */
package com.alvavia.purifylcd.facade.srp.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserDb extends RealmObject {

    @PrimaryKey
    private String u;
    private String s;
    private String v;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public UserDb(){}

    public UserDb(String username, String salt, String verifier) {
        this.u = username;
        this.s = salt;
        this.v = verifier;
    }

    public String getU() {
        return u;
    }

    public void setU(String username) {
        this.u = username;
    }

    public String getS() {
        return s;
    }

    public void setS(String salt) {
        this.s = salt;
    }

    public String getV() {
        return v;
    }

    public void setV(String verifier) {
        this.v = verifier;
    }

}
