/*
 * Declares Realm accessor pairs for the string fields n and uid.
 */
package io.realm;

public interface DbRoomRealmProxyInterface {
    public String realmGet$n();
    public void realmSet$n(String value);
    public String realmGet$uid();
    public void realmSet$uid(String value);
}
