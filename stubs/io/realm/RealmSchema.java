// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/** The tables of a DynamicRealm, by class (simple) name. */
public class RealmSchema {

    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    /** Adds an empty table; the name must be new. */
    public RealmObjectSchema create(String className) {
        if (realm.data().containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        realm.data().put(className, new LinkedHashMap<>());
        return new RealmObjectSchema(realm, className);
    }

    /** The table, or null when there is none with that name. */
    public RealmObjectSchema get(String className) {
        return realm.data().containsKey(className) ? new RealmObjectSchema(realm, className) : null;
    }

    /** Every table. */
    public Set<RealmObjectSchema> getAll() {
        Set<RealmObjectSchema> all = new LinkedHashSet<>();
        for (String className : realm.peek().keySet()) all.add(new RealmObjectSchema(realm, className));
        return all;
    }
}
