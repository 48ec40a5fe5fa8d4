/*
 * Realm record pairing an error string with a device error string. It has no primary key, so each
 * stored instance is a separate row. Realm uses the empty constructor to build instances.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;

public class StmAndroidError extends RealmObject {
    private String mErrorString;
    private String mDeviceError;

    public StmAndroidError(String errorString, String deviceError) {
        this.mErrorString = errorString;
        this.mDeviceError = deviceError;
    }

    public StmAndroidError() {

    }

    public String getErrorString() {
        return mErrorString;
    }

    public String getDeviceError() {
        return mDeviceError;
    }
}
