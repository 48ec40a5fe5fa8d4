// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions on the fields of one model class, read by reflection. Each condition is added to this
 * query (which is returned for chaining); a field name the class does not have, or of the wrong
 * type, throws IllegalArgumentException at once, as in Realm.
 */
public class RealmQuery<E extends RealmModel> {

    final Realm realm;
    final RealmStore.Meta meta;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.meta = RealmStore.meta(clazz);
    }

    private static final List<Class<?>> INTEGERS = List.of(long.class, Long.class, int.class, Integer.class,
            short.class, Short.class, byte.class, Byte.class);
    private static final List<Class<?>> NUMBERS = List.of(long.class, Long.class, int.class, Integer.class,
            short.class, Short.class, byte.class, Byte.class, double.class, Double.class, float.class, Float.class);

    /** The named field, checked to be of one of the given types (any type if none are given). */
    private Field field(String name, List<Class<?>> types) {
        Field f = meta.byName.get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + meta.name + "'.");
        }
        if (types != null && !types.contains(f.getType())) {
            throw new IllegalArgumentException("Field '" + name + "': type mismatch. Was " + f.getType().getSimpleName()
                    + ", expected one of " + types + ".");
        }
        return f;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field f = field(fieldName, List.of(String.class));
        conditions.add(row -> Objects.equals(RealmStore.read(f, row), value));
        return this;
    }

    /** Inclusive on both ends. */
    public RealmQuery<E> between(String fieldName, long from, long to) {
        Field f = field(fieldName, INTEGERS);
        conditions.add(row -> {
            Number v = (Number) RealmStore.read(f, row);
            return v != null && v.longValue() >= from && v.longValue() <= to;
        });
        return this;
    }

    /** Inclusive on both ends. */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        Field f = field(fieldName, List.of(Date.class));
        conditions.add(row -> {
            Date v = (Date) RealmStore.read(f, row);
            return v != null && v.compareTo(from) >= 0 && v.compareTo(to) <= 0;
        });
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        Field f = field(fieldName, List.of(Date.class));
        conditions.add(row -> {
            Date v = (Date) RealmStore.read(f, row);
            return v != null && v.compareTo(value) > 0;
        });
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        Field f = field(fieldName, List.of(Date.class));
        conditions.add(row -> {
            Date v = (Date) RealmStore.read(f, row);
            return v != null && v.compareTo(value) < 0;
        });
        return this;
    }

    /** Stored rows (not copies) that match all conditions, optionally sorted (stable, nulls first when ascending). */
    static List<Object> run(Realm realm, RealmStore.Meta meta, List<Predicate<Object>> conditions, Field sortField, Sort sort) {
        realm.checkOpen();
        List<Object> rows = new ArrayList<>();
        outer:
        for (Object row : realm.store.rows(meta)) {
            for (Predicate<Object> c : conditions) {
                if (!c.test(row)) continue outer;
            }
            rows.add(row);
        }
        if (sortField != null) {
            Comparator<Object> order = (a, b) -> compare(RealmStore.read(sortField, a), RealmStore.read(sortField, b));
            rows.sort(sort == Sort.DESCENDING ? order.reversed() : order);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return ((Comparable) a).compareTo(b);
    }

    private List<Object> rows() {
        return run(realm, meta, conditions, null, null);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, meta, new ArrayList<>(conditions), null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        Field f = field(fieldName, null);
        if (!Comparable.class.isAssignableFrom(f.getType()) && !f.getType().isPrimitive()) {
            throw new IllegalArgumentException("Field '" + fieldName + "' cannot be used for sorting.");
        }
        return new RealmResults<>(realm, meta, new ArrayList<>(conditions), f, sortOrder);
    }

    /** A copy of the first matching row, or null. */
    @SuppressWarnings("unchecked")
    public E findFirst() {
        List<Object> rows = rows();
        return rows.isEmpty() ? null : (E) RealmStore.copy(rows.get(0));
    }

    public long count() {
        return rows().size();
    }

    /** Smallest value (Long for integer fields, else the field's type), or null when no row has one. */
    public Number min(String fieldName) {
        return extreme(fieldName, -1);
    }

    /** Largest value (Long for integer fields, else the field's type), or null when no row has one. */
    public Number max(String fieldName) {
        return extreme(fieldName, 1);
    }

    private Number extreme(String fieldName, int sign) {
        Field f = field(fieldName, NUMBERS);
        boolean integer = INTEGERS.contains(f.getType());
        Number best = null;
        for (Object row : rows()) {
            Number v = (Number) RealmStore.read(f, row);
            if (v == null) continue;
            int c = best == null ? sign : integer ? Long.compare(v.longValue(), best.longValue())
                    : Double.compare(v.doubleValue(), best.doubleValue());
            if (c * sign > 0) best = v;
        }
        return best != null && integer ? Long.valueOf(best.longValue()) : best;
    }

    /** Mean of the non-null values, 0 when there are none. */
    public double average(String fieldName) {
        Field f = field(fieldName, NUMBERS);
        double sum = 0;
        long n = 0;
        for (Object row : rows()) {
            Number v = (Number) RealmStore.read(f, row);
            if (v == null) continue;
            sum += v.doubleValue();
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }
}
