/*
 * Declares Realm accessor pairs for a record with a long id, the strings n, bt, wm, appVersion and
 * aFwv, and a set of int fields.
 */
package io.realm;

public interface DeviceInfoRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$n();
    public void realmSet$n(String value);
    public String realmGet$bt();
    public void realmSet$bt(String value);
    public String realmGet$wm();
    public void realmSet$wm(String value);
    public int realmGet$stmHwv();
    public void realmSet$stmHwv(int value);
    public int realmGet$coPcbVers();
    public void realmSet$coPcbVers(int value);
    public int realmGet$coHwConf();
    public void realmSet$coHwConf(int value);
    public int realmGet$coCalib();
    public void realmSet$coCalib(int value);
    /**
     * Major and minor parts are kept in separate int fields, so a caller that wants one combined
     * co value must read both coFwMajor and coFwMinor.
     */
    public int realmGet$coFwMajor();
    public void realmSet$coFwMajor(int value);
    public int realmGet$coFwMinor();
    public void realmSet$coFwMinor(int value);
    /**
     * The stm values follow the same split, with stmFwMajor and stmFwMinor read and written
     * independently.
     */
    public int realmGet$stmFwMajor();
    public void realmSet$stmFwMajor(int value);
    public int realmGet$stmFwMinor();
    public void realmSet$stmFwMinor(int value);
    public String realmGet$appVersion();
    public void realmSet$appVersion(String value);
    /**
     * aHwv is an int while aFwv is a String, so the two are set and compared in different ways.
     */
    public int realmGet$aHwv();
    public void realmSet$aHwv(int value);
    public String realmGet$aFwv();
    public void realmSet$aFwv(String value);
}
