/*
 * Declares Realm accessor pairs for the strings n and uid and a RealmList r of DbRoom objects.
 */
package io.realm;

public interface DbHomeRealmProxyInterface {
    public String realmGet$n();
    public void realmSet$n(String value);
    public String realmGet$uid();
    public void realmSet$uid(String value);
    /**
     * The list getter and setter give access to the DbRoom entries held under this object.
     */
    public RealmList<com.alvavia.purifylcd.db.models.DbRoom> realmGet$r();
    public void realmSet$r(RealmList<com.alvavia.purifylcd.db.models.DbRoom> value);
}
