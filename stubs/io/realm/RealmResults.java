// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The rows a query found, as a read-only List. Elements are copies (made once per position), so they
 * stay readable after the Realm is closed. While the Realm is open the query is run again after each
 * change the Realm has been told of (its own thread's writes at once, other threads' commits through
 * its Looper), like Realm's live results; after close() the last rows are kept and isValid() is false.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final Realm realm;
    private final RealmStore.Meta meta;
    private final List<Predicate<Object>> conditions;
    private final Field sortField;
    private final Sort sort;
    private List<Object> rows;
    private Object[] copies;
    private long stamp;

    RealmResults(Realm realm, RealmStore.Meta meta, List<Predicate<Object>> conditions, Field sortField, Sort sort) {
        this.realm = realm;
        this.meta = meta;
        this.conditions = conditions;
        this.sortField = sortField;
        this.sort = sort;
        load();
    }

    private void load() {
        stamp = realm.seen;
        rows = RealmQuery.run(realm, meta, conditions, sortField, sort);
        copies = new Object[rows.size()];
    }

    private synchronized List<Object> current() {
        if (!realm.closed && realm.seen != stamp) load();
        return rows;
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized E get(int location) {
        Object row = current().get(location);
        if (copies[location] == null) copies[location] = RealmStore.copy(row);
        return (E) copies[location];
    }

    public boolean isValid() {
        return !realm.closed;
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(0);
    }

    public E first(E defaultValue) {
        return isEmpty() ? defaultValue : get(0);
    }

    public E last() {
        if (isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return get(size() - 1);
    }

    public E last(E defaultValue) {
        return isEmpty() ? defaultValue : get(size() - 1);
    }

    /** Deletes the found rows from the store (inside a write transaction); false if there were none. */
    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        List<Object> found = current();
        realm.store.remove(meta, found);
        return !found.isEmpty();
    }
}
