/*
 * Declares Realm accessor pairs for a long id and an int sensorMode.
 */
package io.realm;

public interface MainSensorRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public int realmGet$sensorMode();
    public void realmSet$sensorMode(int value);
}
