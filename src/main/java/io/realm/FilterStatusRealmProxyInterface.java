/*
 * Declares Realm accessor pairs for an int filterId, a Date lastTimeUpdated and a long
 * minutesWorked.
 */
package io.realm;

public interface FilterStatusRealmProxyInterface {
    public int realmGet$filterId();
    public void realmSet$filterId(int value);
    public java.util.Date realmGet$lastTimeUpdated();
    public void realmSet$lastTimeUpdated(java.util.Date value);
    /**
     * minutesWorked is a long, so its range goes well beyond the int limit.
     */
    public long realmGet$minutesWorked();
    public void realmSet$minutesWorked(long value);
}
