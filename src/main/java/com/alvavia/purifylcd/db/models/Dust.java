/*
 * Realm row for one dust sample behind the GraphModel and IdInterface contracts: value v, date d,
 * and the int nV that setNew stores and isNew returns. No key is generated here, so callers give
 * each row a distinct id through setId before saving.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Dust extends RealmObject implements GraphModel, IdInterface {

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

    @Override
    public void setNew(int firstValue) {
        nV = firstValue;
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
