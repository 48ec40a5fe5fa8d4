/*
 * Declares Realm accessor pairs for a boolean auto flag and a long id.
 */
package io.realm;

public interface AutoLightRealmProxyInterface {
    public boolean realmGet$isAuto();
    public void realmSet$isAuto(boolean value);
    public long realmGet$id();
    public void realmSet$id(long value);
}
