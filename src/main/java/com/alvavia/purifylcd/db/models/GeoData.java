/*
 * Single-row Realm record of location data kept as four strings, lat, lon, lca and lng, with
 * dataId fixed at 1 by both constructors. Values enter only through the four-argument constructor,
 * since no setters exist.
 */
package com.alvavia.purifylcd.db.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class GeoData extends RealmObject {

    @PrimaryKey
    private int dataId;
    private String lat;
    private String lon;
    private String lca;
    private String lng;

    public GeoData() {
        this.dataId = 1;
    }

    public GeoData(String lat, String lon, String lca, String lng) {
        this.dataId = 1;
        this.lat = lat;
        this.lon = lon;
        this.lca = lca;
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getLca() {
        return lca;
    }

    public String getLng() {
        return lng;
    }
}
