/*
 * Realm-stored record of a Date d, an int value v and an int marker nV, keyed by an indexed long
 * id that setId assigns. Its GraphModel methods read and write these fields directly, with the
 * same layout as the other graph models.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class VOC extends RealmObject implements GraphModel, IdInterface {
    @PrimaryKey
    @Index
    public long id;
    public Date d;
    public int v;
    /**
     * isNew returns whatever setNew stored here; no boolean meaning is enforced.
     */
    public int nV;


    public VOC() {
    }

    @Override
    public int getV() {
        return v;
    }

    @Override
    public void setV(int v) {
        this.v=v;
    }

    @Override
    public Date getD() {
        return d;
    }

    @Override
    public void setD(Date date) {
        this.d=date;
    }

    @Override
    public void setNew(int firstValue) {
        nV=firstValue;
    }

    @Override
    public int isNew() {
        return nV;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }
}
