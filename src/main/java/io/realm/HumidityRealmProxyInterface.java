/*
 * Declares Realm accessor pairs for int values v and nV, a Date d, and a long id.
 */
package io.realm;

public interface HumidityRealmProxyInterface {
    public int realmGet$v();
    public void realmSet$v(int value);
    public int realmGet$nV();
    public void realmSet$nV(int value);
    /**
     * d is the only reference-typed field here, so it alone may be null.
     */
    public java.util.Date realmGet$d();
    public void realmSet$d(java.util.Date value);
    public long realmGet$id();
    public void realmSet$id(long value);
}
