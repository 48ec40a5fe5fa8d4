/*
 * Realm-stored record holding strings sh and sr, a revision number rev, a RealmList of DbHome
 * entries p and a type code t. Both constructors set the key to 1 and t to the id of
 * JsonType.HR_REQUEST. As a result, a newly built instance carries that type until setT changes
 * it.
 */
package com.alvavia.purifylcd.db.models;

import com.alvavia.models.commands.JsonType;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class SaveDbRoomsRequest implements RealmModel {
    @PrimaryKey
    private int key;
    private String sh;
    /**
     * Neither constructor sets rev, so it stays 0 until setRev is called.
     */
    private int rev;
    private RealmList<DbHome> p;
    private String sr;
    private int t;

    public SaveDbRoomsRequest() {
        this.key = 1;
        this.t = JsonType.HR_REQUEST.getId();
    }

    public SaveDbRoomsRequest(String sh, String sr, RealmList<DbHome> p) {
        this.key = 1;
        this.t = JsonType.HR_REQUEST.getId();
        this.sh = sh;
        this.sr = sr;
        this.p = p;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getSh() {
        return sh;
    }

    public void setSh(String sh) {
        this.sh = sh;
    }

    public String getSr() {
        return sr;
    }

    public void setSr(String sr) {
        this.sr = sr;
    }

    public RealmList<DbHome> getP() {
        return p;
    }

    public void setP(RealmList<DbHome> p) {
        this.p = p;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public int getRev() {
        return rev;
    }

    public void setRev(int rev) {
        this.rev = rev;
    }
}
