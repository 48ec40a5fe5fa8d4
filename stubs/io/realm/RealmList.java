// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import java.util.ArrayList;

/** List field of a model; stored and copied together with the object that holds it. */
public class RealmList<E extends RealmModel> extends ArrayList<E> {

    public RealmList() {
    }
}
