// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here.
//
// How the stand-in keeps data:
// - One RealmStore per file path, shared by every Realm/DynamicRealm opened with that path.
// - A table per model class, named by the class's simple name (as Realm names them), holding rows in
//   insertion order, keyed by the @PrimaryKey value (copyToRealmOrUpdate needs one, as in Realm).
// - Rows are plain objects owned by the store. Every object handed out (findFirst, RealmResults.get,
//   copyToRealmOrUpdate's result) is a deep copy, and copyToRealmOrUpdate stores a deep copy, so an
//   object keeps working after Realm.close() and changing it never changes the store without a new
//   copyToRealmOrUpdate. RealmList fields are copied with their object (linked objects are not
//   separate tables).
// - Write transactions are serialised by a lock; the writing thread works on copy-on-write tables that
//   other threads see only after commitTransaction. Closing the Realm that began a transaction cancels it.
// - The file is a journal of JSON lines (Gson): the schema version, and per table "t" (exists),
//   "p" (put row), "d" (delete row), "c" (clear). Each commit appends its lines; the file is rewritten
//   compactly by Realm.compactRealm, after a migration and when the journal grows far beyond the data.
//   Tables read from the file stay JSON until a Realm first uses the model class (so a DynamicRealm
//   migration works on the saved JSON).
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;

final class RealmStore {

    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(in.nextLong());
        }
    }.nullSafe()).create();

    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();

    /** Reflection data of a model class. */
    static final class Meta {
        final Class<?> type;
        final String name;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;
        private final Constructor<?> constructor;

        Meta(Class<?> type) {
            this.type = type;
            this.name = type.getSimpleName();
            for (Class<?> c = type; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    fields.add(f);
                    byName.putIfAbsent(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f;
                }
            }
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new RealmException("Class " + type.getName() + " needs a no-argument constructor", e);
            }
        }

        Object newInstance() {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create an instance of " + type.getName(), e);
            }
        }
    }

    /** A table; meta == null while the rows are still the JSON read from the file. Never changed once published. */
    static final class Table {
        final Meta meta;
        final LinkedHashMap<String, Object> rows;

        Table(Meta meta, LinkedHashMap<String, Object> rows) {
            this.meta = meta;
            this.rows = rows;
        }
    }

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    final Set<Realm> open = new CopyOnWriteArraySet<>();
    volatile Map<String, Table> tables = new HashMap<>();
    volatile long version = -1;
    volatile boolean loaded;
    final AtomicLong stamp = new AtomicLong();
    volatile Thread writer;
    Realm writerRealm;
    private Map<String, Table> pending;
    private List<JsonObject> journal;
    private long journalLines;

    private RealmStore(File file) {
        this.file = file;
    }

    static synchronized RealmStore of(RealmConfiguration configuration) {
        return STORES.computeIfAbsent(configuration.getPath(), p -> new RealmStore(new File(p)));
    }

    static Meta meta(Class<?> type) {
        return METAS.computeIfAbsent(type, Meta::new);
    }

    static Object read(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read " + f, e);
        }
    }

    /** Deep copy of a model object (with its Dates and RealmLists); other values are immutable. */
    static Object copy(Object o) {
        if (o instanceof Date) return new Date(((Date) o).getTime());
        if (o instanceof byte[]) return ((byte[]) o).clone();
        if (o instanceof RealmList) {
            RealmList<RealmModel> list = new RealmList<>();
            for (Object e : (RealmList<?>) o) list.add((RealmModel) copy(e));
            return list;
        }
        if (!(o instanceof RealmModel)) return o;
        Meta m = meta(o.getClass());
        Object c = m.newInstance();
        try {
            for (Field f : m.fields) f.set(c, copy(f.get(o)));
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot copy " + m.type.getName(), e);
        }
        return c;
    }

    /** Row key of a class with a @PrimaryKey. */
    private static String keyOf(Meta m, Object row) {
        Object v = read(m.primaryKey, row);
        if (v == null) return "null";
        return v instanceof String ? "'" + v : String.valueOf(((Number) v).longValue());
    }

    // ---- loading and saving ----

    synchronized void load() {
        if (loaded) return;
        Map<String, Table> read = new HashMap<>();
        version = -1;
        journalLines = 0;
        if (file.exists()) {
            try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = in.readLine()) != null) {
                    JsonObject op;
                    try {
                        op = JsonParser.parseString(line).getAsJsonObject();
                    } catch (RuntimeException e) {
                        continue; // a line cut short by a crash during a write
                    }
                    journalLines++;
                    replay(read, op);
                }
            } catch (IOException e) {
                throw new RealmException("Cannot read " + file, e);
            }
        }
        tables = read;
        loaded = true;
    }

    private void replay(Map<String, Table> read, JsonObject op) {
        String kind = op.get("o").getAsString();
        if (kind.equals("v")) {
            version = op.get("v").getAsLong();
            return;
        }
        Table t = read.computeIfAbsent(op.get("c").getAsString(), n -> new Table(null, new LinkedHashMap<>()));
        switch (kind) {
            case "p":
                t.rows.put(op.get("k").getAsString(), op.get("r").getAsJsonObject());
                break;
            case "d":
                t.rows.remove(op.get("k").getAsString());
                break;
            case "c":
                t.rows.clear();
                break;
            default:
                break;
        }
    }

    private static JsonObject op(String kind, String table, String key, Object row) {
        JsonObject op = new JsonObject();
        op.addProperty("o", kind);
        if (table != null) op.addProperty("c", table);
        if (key != null) op.addProperty("k", key);
        if (row != null) op.add("r", row instanceof JsonObject ? (JsonObject) row : GSON.toJsonTree(row));
        return op;
    }

    private JsonObject versionOp() {
        JsonObject op = op("v", null, null, null);
        op.addProperty("v", version);
        return op;
    }

    private void append(List<JsonObject> lines) {
        if (lines.isEmpty()) return;
        write(file, lines, true);
        journalLines += lines.size();
        long rows = 0;
        for (Table t : tables.values()) rows += t.rows.size();
        if (journalLines > 50000 && journalLines > 3 * rows) compact();
    }

    private void write(File to, Iterable<JsonObject> lines, boolean append) {
        to.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(to, append), StandardCharsets.UTF_8)) {
            for (JsonObject line : lines) {
                out.write(line.toString());
                out.write('\n');
            }
        } catch (IOException e) {
            throw new RealmException("Cannot write " + file, e);
        }
    }

    /** Rewrites the file with only the current data. Caller holds writeLock. */
    void compact() {
        load();
        Map<String, Table> now = tables;
        if (!file.exists() && now.isEmpty() && version < 0) return;
        List<JsonObject> lines = new ArrayList<>();
        if (version >= 0) lines.add(versionOp());
        for (Map.Entry<String, Table> t : now.entrySet()) {
            lines.add(op("t", t.getKey(), null, null));
            for (Map.Entry<String, Object> row : t.getValue().rows.entrySet()) {
                lines.add(op("p", t.getKey(), row.getKey(), row.getValue()));
            }
        }
        File tmp = new File(file.getPath() + ".tmp");
        write(tmp, lines, false);
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RealmException("Cannot write " + file, e);
        }
        journalLines = lines.size();
    }

    boolean compactFile() {
        writeLock.lock();
        try {
            compact();
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    boolean deleteFile() {
        writeLock.lock();
        try {
            synchronized (this) {
                tables = new HashMap<>();
                version = -1;
                journalLines = 0;
                loaded = true;
            }
            new File(file.getPath() + ".tmp").delete();
            return file.delete();
        } finally {
            writeLock.unlock();
        }
    }

    /** Checks the saved schema version against the configuration's and runs its migration if needed. */
    void openTyped(RealmConfiguration configuration) {
        if (loaded && version == configuration.schemaVersion) return;
        writeLock.lock();
        try {
            load();
            long target = configuration.schemaVersion;
            if (version == target) return;
            if (version < 0) {
                version = target;
                append(Collections.singletonList(versionOp()));
                return;
            }
            if (version > target) {
                throw new IllegalArgumentException("Provided schema version " + target
                        + " is less than last set version " + version + ".");
            }
            if (configuration.migration == null) {
                throw new RealmMigrationNeededException(file.getPath(),
                        "Migration is required: schema version changed from " + version + " to " + target + ".");
            }
            DynamicRealm dynamic = new DynamicRealm(this);
            configuration.migration.migrate(dynamic, version, target);
            dynamic.publish();
            version = target;
            compact();
        } finally {
            writeLock.unlock();
        }
        changed(false);
    }

    /** Replaces all tables with the JSON rows a DynamicRealm worked on. Caller holds writeLock. */
    synchronized void publishJson(Map<String, LinkedHashMap<String, Object>> data) {
        Map<String, Table> next = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, Object>> e : data.entrySet()) {
            next.put(e.getKey(), new Table(null, e.getValue()));
        }
        tables = next;
    }

    /** A copy of every table as JSON rows, for a DynamicRealm. */
    synchronized Map<String, LinkedHashMap<String, Object>> jsonCopy() {
        Map<String, LinkedHashMap<String, Object>> data = new HashMap<>();
        for (Map.Entry<String, Table> e : tables.entrySet()) {
            LinkedHashMap<String, Object> rows = new LinkedHashMap<>();
            for (Map.Entry<String, Object> row : e.getValue().rows.entrySet()) {
                Object v = row.getValue();
                rows.put(row.getKey(), v instanceof JsonObject ? ((JsonObject) v).deepCopy() : GSON.toJsonTree(v));
            }
            data.put(e.getKey(), rows);
        }
        return data;
    }

    // ---- reading ----

    /** The committed table of a model class, turning saved JSON into objects on first use. */
    private Table committed(Meta m) {
        Table t = tables.get(m.name);
        if (t == null || t.meta == m) return t;
        synchronized (this) {
            t = tables.get(m.name);
            if (t == null || t.meta == m) return t;
            LinkedHashMap<String, Object> rows = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : t.rows.entrySet()) {
                Object v = e.getValue();
                Object row = GSON.fromJson(v instanceof JsonObject ? (JsonObject) v : GSON.toJsonTree(v), m.type);
                rows.put(m.primaryKey == null ? e.getKey() : keyOf(m, row), row);
            }
            Table typed = new Table(m, rows);
            Map<String, Table> next = new HashMap<>(tables);
            next.put(m.name, typed);
            tables = next;
            return typed;
        }
    }

    /** Rows of a class as seen by the calling thread (its own uncommitted changes included). */
    Collection<Object> rows(Meta m) {
        if (writer == Thread.currentThread()) {
            Table p = pending.get(m.name);
            if (p != null) return p.rows.values();
        }
        Table t = committed(m);
        return t == null ? Collections.emptyList() : t.rows.values();
    }

    // ---- writing ----

    void begin(Realm realm) {
        if (writer == Thread.currentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + file.getPath());
        }
        writeLock.lock();
        writer = Thread.currentThread();
        writerRealm = realm;
        pending = new HashMap<>();
        journal = new ArrayList<>();
    }

    private void requireWriter() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private Table mutable(Meta m) {
        requireWriter();
        Table p = pending.get(m.name);
        if (p == null) {
            Table c = committed(m);
            p = new Table(m, c == null ? new LinkedHashMap<>() : new LinkedHashMap<>(c.rows));
            pending.put(m.name, p);
            if (c == null) journal.add(op("t", m.name, null, null));
        }
        return p;
    }

    Object upsert(Object object) {
        Meta m = meta(object.getClass());
        if (m.primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + m.type);
        }
        Table t = mutable(m);
        Object row = copy(object);
        String key = keyOf(m, row);
        t.rows.put(key, row);
        journal.add(op("p", m.name, key, row));
        changed(false);
        return copy(row);
    }

    void clear(Meta m) {
        mutable(m).rows.clear();
        journal.add(op("c", m.name, null, null));
        changed(false);
    }

    /** Deletes the given stored rows (as found by a query). */
    void remove(Meta m, Collection<Object> stored) {
        Table t = mutable(m);
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(stored);
        t.rows.entrySet().removeIf(e -> gone.contains(e.getValue()) && journal.add(op("d", m.name, e.getKey(), null)));
        changed(false);
    }

    void commit() {
        requireWriter();
        try {
            synchronized (this) {
                Map<String, Table> next = new HashMap<>(tables);
                next.putAll(pending);
                tables = next;
            }
            append(journal);
        } finally {
            end();
        }
        changed(true);
    }

    void cancel() {
        requireWriter();
        end();
        changed(false);
    }

    private void end() {
        pending = null;
        journal = null;
        writer = null;
        writerRealm = null;
        writeLock.unlock();
    }

    private void changed(boolean committed) {
        long now = stamp.incrementAndGet();
        for (Realm realm : open) realm.storeChanged(now, committed);
    }
}
