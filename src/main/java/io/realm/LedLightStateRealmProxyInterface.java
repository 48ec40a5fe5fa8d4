/*
 * Declares Realm accessor pairs for a boolean auto flag, a long id and an Integer lightLevel,
 * which can hold null.
 */
package io.realm;

public interface LedLightStateRealmProxyInterface {
    public boolean realmGet$isAuto();
    public void realmSet$isAuto(boolean value);
    public long realmGet$id();
    public void realmSet$id(long value);
    public Integer realmGet$lightLevel();
    public void realmSet$lightLevel(Integer value);
}
