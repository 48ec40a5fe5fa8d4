/*
 * Accessors for one integer value, its Date and an integer marker.
 */
package com.alvavia.purifylcd.db.models;

import java.util.Date;

public interface GraphModel<T> {
    int getV();
    void setV(int value);
    Date getD();
    void setD(Date date);
    void setNew(int n);
    int isNew();
}
