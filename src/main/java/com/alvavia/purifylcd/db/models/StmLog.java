/*
 * Realm log row holding a date string and a value string v, with an indexed primary key. Neither
 * constructor sets the id, so it stays 0 until setId is called.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class StmLog extends RealmObject implements IdInterface {
    @Index
    @PrimaryKey
    public long id;
    public String date;
    public String v;


    public StmLog(String date, String v) {
        this.date = date;
        this.v = v;
    }

    public StmLog() {
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public String getV() {
        return v;
    }
}
