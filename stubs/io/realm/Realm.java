// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A handle on the store of a configuration. Each getDefaultInstance() returns a new handle; the
 * write transaction belongs to the thread (as Realm's per-thread cached instance), so
 * isInTransaction() is true on every handle of the thread that called beginTransaction().
 * Change listeners run after each commit: at once on the committing thread, or posted to the
 * Looper of the thread that opened the handle.
 */
public class Realm implements Closeable {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    final Thread thread = Thread.currentThread();
    private final Looper looper = Looper.myLooper();
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();
    volatile boolean closed;
    /** Store change stamp this handle has caught up with; RealmResults re-run their query when it moves. */
    volatile long seen;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmStore store) {
        this.store = store;
        this.seen = store.stamp.get();
        store.open.add(this);
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        RealmStore store = RealmStore.of(configuration);
        store.openTyped(configuration);
        return new Realm(store);
    }

    /** Rewrites the saved file with only the current data. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return RealmStore.of(configuration).compactFile();
    }

    /** Deletes the saved file and all data of the configuration; the next open starts empty. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.of(configuration).deleteFile();
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void beginTransaction() {
        checkOpen();
        store.begin(this);
        seen = store.stamp.get();
    }

    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    public boolean isInTransaction() {
        checkOpen();
        return store.writer == Thread.currentThread();
    }

    /** Stores a copy of the object, replacing the row with the same primary key; returns another copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return (E) store.upsert(object);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.clear(RealmStore.meta(clazz));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        checkOpen();
        listeners.clear();
    }

    /** Closing the handle that began a write transaction cancels it. */
    @Override
    public void close() {
        if (closed) return;
        if (store.writerRealm == this && store.writer == Thread.currentThread()) {
            store.cancel();
        }
        closed = true;
        store.open.remove(this);
        listeners.clear();
    }

    /** Called by the store after a change (uncommitted ones only matter to the writing thread). */
    void storeChanged(long stamp, boolean committed) {
        if (thread == Thread.currentThread()) {
            seen = stamp;
            if (committed) notifyListeners();
        } else if (committed && looper != null) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (closed) return;
                    seen = store.stamp.get();
                    notifyListeners();
                }
            });
        }
    }

    private void notifyListeners() {
        for (RealmChangeListener<Realm> listener : listeners) {
            listener.onChange(this);
        }
    }
}
