// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Schema-less access to a store, by table name, on the saved rows as JSON. It does not check the
 * schema version. The migration run by Realm gets one; changes made through one opened with
 * getInstance are saved on close().
 */
public class DynamicRealm implements Closeable {

    private final RealmStore store;
    private Map<String, LinkedHashMap<String, Object>> data;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        RealmStore store = RealmStore.of(configuration);
        store.load();
        return new DynamicRealm(store);
    }

    /** The saved schema version, or -1 when nothing has been saved yet. */
    public long getVersion() {
        return store.version;
    }

    /** Tables as JSON rows, copied from the store on first use. */
    Map<String, LinkedHashMap<String, Object>> data() {
        if (data == null) data = store.jsonCopy();
        return data;
    }

    /** Tables as JSON rows for reading only: a fresh copy that close() does not save. */
    Map<String, LinkedHashMap<String, Object>> peek() {
        return data != null ? data : store.jsonCopy();
    }

    public RealmSchema getSchema() {
        return new RealmSchema(this);
    }

    /** Removes every row of every table; the tables stay. */
    public void deleteAll() {
        for (LinkedHashMap<String, Object> rows : data().values()) rows.clear();
    }

    /** Hands the changed tables to the store. Caller holds the store's write lock. */
    void publish() {
        if (data != null) store.publishJson(data);
        data = null;
    }

    @Override
    public void close() {
        if (data == null) return;
        store.writeLock.lock();
        try {
            publish();
            store.compact();
        } finally {
            store.writeLock.unlock();
        }
    }
}
