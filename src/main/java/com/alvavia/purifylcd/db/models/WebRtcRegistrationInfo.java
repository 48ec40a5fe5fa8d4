/*
 * Realm object holding one set of registration strings (owner id, device id, license and auth
 * key), each with a plain getter and setter. Callers fill it through the setters and may change
 * the key through setId.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class WebRtcRegistrationInfo extends RealmObject {

    /**
     * Starts at 1, so a single row is kept unless setId assigns another key; Realm rejects a
     * second object with the same key.
     */
    @PrimaryKey
    private long id = 1;

    private String ownerId;
    private String deviceId;
    private String license;
    private String authKey;

    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
