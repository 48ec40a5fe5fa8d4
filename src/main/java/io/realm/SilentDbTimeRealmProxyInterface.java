/*
 * Declares Realm accessor pairs for a long id and the int fields timeFrom and timeTo.
 */
package io.realm;

public interface SilentDbTimeRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public int realmGet$timeFrom();
    public void realmSet$timeFrom(int value);
    public int realmGet$timeTo();
    public void realmSet$timeTo(int value);
}
