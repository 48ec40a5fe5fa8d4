// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

/** Marker for model classes annotated with @RealmClass. */
public interface RealmModel {
}
