// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

/** Attributes of a field added in a migration; REQUIRED (or a primitive type) gives existing rows a default value. */
public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
