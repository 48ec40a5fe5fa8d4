/*
 * Declares Realm accessor pairs for a long id and the string fields name and uuid.
 */
package io.realm;

public interface MasterInfoRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
}
