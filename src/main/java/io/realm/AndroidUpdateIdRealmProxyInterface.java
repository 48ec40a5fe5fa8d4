/*
 * Declares Realm accessor pairs for a long id and a String current id.
 */
package io.realm;

public interface AndroidUpdateIdRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$currentId();
    public void realmSet$currentId(String value);
}
