/*
 * Declares Realm accessor pairs for an int dataId and four string fields: lat, lng, lon and lca.
 */
package io.realm;

public interface GeoDataRealmProxyInterface {
    public int realmGet$dataId();
    public void realmSet$dataId(int value);
    /**
     * These values are held as strings, so a caller must parse them before doing any numeric work.
     */
    public String realmGet$lat();
    public void realmSet$lat(String value);
    public String realmGet$lng();
    public void realmSet$lng(String value);
    public String realmGet$lon();
    public void realmSet$lon(String value);
    public String realmGet$lca();
    public void realmSet$lca(String value);
}
