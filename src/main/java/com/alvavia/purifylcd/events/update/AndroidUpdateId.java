/*
 * Realm-persisted record holding one update identifier string. Both constructors pin the primary
 * key to 1, while getId and setId read and write the identifier string, not that key.
 */
package com.alvavia.purifylcd.events.update;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AndroidUpdateId extends RealmObject {

    // Fixed primary key, so only one row is ever stored
    @PrimaryKey
    long id;

    private String currentId;

    public AndroidUpdateId() {
        super();
        this.id = 1;
    }

    public AndroidUpdateId(String currentId) {
        super();
        this.id = 1;
        this.currentId = currentId;
    }

    public String getId() {
       return  currentId;
    }

    public void setId(String id) {
        this.currentId = id;
    }

}
