/*
 * Declares Realm accessor pairs for an int mode, a byte fs and a long id.
 */
package io.realm;

public interface ConfigurationRealmProxyInterface {
    public int realmGet$mode();
    public void realmSet$mode(int value);
    /**
     * As a byte, fs only holds values from -128 to 127.
     */
    public byte realmGet$fs();
    public void realmSet$fs(byte value);
    public long realmGet$id();
    public void realmSet$id(long value);
}
