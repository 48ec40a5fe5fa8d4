/*
 * Lets callers assign a long id to any implementing record.
 */
package com.alvavia.purifylcd.db.models;

public interface IdInterface {
    void setId(long id);
}
