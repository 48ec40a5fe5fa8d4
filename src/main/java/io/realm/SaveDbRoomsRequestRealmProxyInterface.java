/*
 * Declares Realm accessor pairs for the ints rev, t and key, the strings sh and sr, and a
 * RealmList p of DbHome objects.
 */
package io.realm;

public interface SaveDbRoomsRequestRealmProxyInterface {
    public int realmGet$rev();
    public void realmSet$rev(int value);
    public int realmGet$t();
    public void realmSet$t(int value);
    public String realmGet$sh();
    public void realmSet$sh(String value);
    public String realmGet$sr();
    public void realmSet$sr(String value);
    /**
     * Each DbHome in p has its own list r of DbRoom objects, so one request reaches rooms through
     * two levels of lists.
     */
    public RealmList<com.alvavia.purifylcd.db.models.DbHome> realmGet$p();
    public void realmSet$p(RealmList<com.alvavia.purifylcd.db.models.DbHome> value);
    public int realmGet$key();
    public void realmSet$key(int value);
}
