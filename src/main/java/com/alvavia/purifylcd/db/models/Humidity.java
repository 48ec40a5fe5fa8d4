/*
 * Realm record for one dated integer value: v holds the value, d holds its Date and nV holds an
 * integer marker. GraphModel's methods read and write all three, and IdInterface.setId assigns the
 * key.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Humidity extends RealmObject implements GraphModel, IdInterface {
    @PrimaryKey
    @Index
    public long id;
    public int v;
    public Date d;
    public int nV;

    @Override
    public int getV() {
        return v;
    }

    @Override
    public void setV(int v) {
        this.v = v;
    }

    @Override
    public Date getD() {
        return d;
    }

    @Override
    public void setD(Date d) {
        this.d = d;
    }

    /**
     * setNew and isNew both act on nV, so isNew returns the stored int rather than a boolean.
     */
    @Override
    public void setNew(int n) {
        this.nV = n;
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
