/*
 * Binds the SaveDbRoomsRequest model to a row of the Realm table class_SaveDbRoomsRequest, so
 * every field getter and setter reads or writes a column of that row instead of a Java field. A
 * ColumnInfo subclass holds the column index of each of the six fields. validateTable checks an
 * existing table against the expected schema and returns those indexes, and
 * realm$injectObjectContext takes column info, Realm and row from the per-thread object context
 * when a proxy is built. Static helpers move data in and out of the table: JSON import,
 * copyOrUpdate/copy/update for object graphs, insert/insertOrUpdate through native table calls,
 * and createDetachedCopy for unmanaged copies. The DbHome links in list field p are handed to
 * DbHomeRealmProxy with the same identity cache, so an object reached twice in one call is written
 * once.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.LinkView;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.SharedRealm;
import io.realm.internal.Table;
import io.realm.log.RealmLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy subclass of the model. Every accessor is overridden so that values go through proxyState's
 * row, which means a proxy is only usable after realm$injectObjectContext has filled proxyState
 * and columnInfo.
 */
@SuppressWarnings("all")
public class SaveDbRoomsRequestRealmProxy extends com.alvavia.purifylcd.db.models.SaveDbRoomsRequest
    implements RealmObjectProxy, SaveDbRoomsRequestRealmProxyInterface {

    /**
     * Caches the table column index of each field, resolved by name, so the accessors and native
     * writers address columns by number. Copies made through copy(boolean) carry the same index
     * values.
     */
    static final class SaveDbRoomsRequestColumnInfo extends ColumnInfo {
        long keyIndex;
        long shIndex;
        long srIndex;
        long pIndex;
        long tIndex;
        long revIndex;

        /**
         * Resolves all six indexes from the given table; validateTable uses this constructor
         * before it runs its per-field checks.
         */
        SaveDbRoomsRequestColumnInfo(SharedRealm sharedRealm, Table table) {
            // Passes the column count, six, which matches the six addColumnDetails calls below.
            super(6);
            // Each addColumnDetails call looks up the named column in the table and returns its
            // index; names and types here have to agree with createExpectedObjectSchemaInfo.
            this.keyIndex = addColumnDetails(table, "key", RealmFieldType.INTEGER);
            this.shIndex = addColumnDetails(table, "sh", RealmFieldType.STRING);
            this.srIndex = addColumnDetails(table, "sr", RealmFieldType.STRING);
            this.pIndex = addColumnDetails(table, "p", RealmFieldType.LIST);
            this.tIndex = addColumnDetails(table, "t", RealmFieldType.INTEGER);
            this.revIndex = addColumnDetails(table, "rev", RealmFieldType.INTEGER);
        }

        /**
         * Copy constructor used by copy(boolean): the base class copies its own state first, then
         * copy(src, this) transfers the six indexes.
         */
        SaveDbRoomsRequestColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Returns a new instance with the same indexes and the requested mutability.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new SaveDbRoomsRequestColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final SaveDbRoomsRequestColumnInfo src = (SaveDbRoomsRequestColumnInfo) rawSrc;
            final SaveDbRoomsRequestColumnInfo dst = (SaveDbRoomsRequestColumnInfo) rawDst;
            dst.keyIndex = src.keyIndex;
            dst.shIndex = src.shIndex;
            dst.srIndex = src.srIndex;
            dst.pIndex = src.pIndex;
            dst.tIndex = src.tIndex;
            dst.revIndex = src.revIndex;
        }
    }

    /**
     * Column indexes for this proxy's table; set together with proxyState in
     * realm$injectObjectContext and read by every accessor.
     */
    private SaveDbRoomsRequestColumnInfo columnInfo;
    /**
     * Holds the Realm, the row, the default-value flag and the excluded fields; null until
     * realm$injectObjectContext runs.
     */
    private ProxyState<com.alvavia.purifylcd.db.models.SaveDbRoomsRequest> proxyState;
    /**
     * Wrapper over the row's link list for p, built on the first realmGet$p call and returned by
     * later ones.
     */
    private RealmList<com.alvavia.purifylcd.db.models.DbHome> pRealmList;
    /**
     * Field names in declaration order, exposed through getFieldNames; the list is wrapped as
     * unmodifiable, so callers cannot alter it.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("key");
        fieldNames.add("sh");
        fieldNames.add("sr");
        fieldNames.add("p");
        fieldNames.add("t");
        fieldNames.add("rev");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * proxyState is dereferenced here, so it must already be set; the callers in this file fill
     * BaseRealm.objectContext before calling new and clear it afterwards. Finishing construction
     * switches the setters from default-value handling to normal writes.
     */
    SaveDbRoomsRequestRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // A second call returns early, so the state bound the first time is never replaced.
        if (this.proxyState != null) {
            return;
        }
        // The thread-local context is filled by the creator just before instantiation; realm, row,
        // default-value flag and excluded fields are all copied from it.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (SaveDbRoomsRequestColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<com.alvavia.purifylcd.db.models.SaveDbRoomsRequest>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * checkIfValid guards access to the Realm before the row is read; the integer column is read
     * as long and narrowed to int.
     */
    @SuppressWarnings("cast")
    @Override
    public int realmGet$key() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.keyIndex);
    }

    @Override
    public void realmSet$key(int value) {
        // During construction the value is ignored, since the key is given to createObjectInternal
        // when the row is made; after construction any change is refused with RealmException.
        if (proxyState.isUnderConstruction()) {
            // default value of the field 'key'
        } else {
            proxyState.getRealm$realm().checkIfValid();
            throw new RealmException("Primary key field 'key' cannot be changed after object was created.");
        }
    }

    /**
     * Returns the stored string, which may be null because the sh column is nullable.
     */
    @SuppressWarnings("cast")
    @Override
    public String realmGet$sh() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.shIndex);
    }

    @Override
    public void realmSet$sh(String value) {
        // During construction the value is written only if default values are accepted, and the
        // extra true passed to the table setters marks the write as a default value. After
        // construction a null clears the column and any other value overwrites it.
        if (proxyState.isUnderConstruction()) {
            // default value of the field 'sh'
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.shIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.shIndex, row.getIndex(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.shIndex);
            } else {
                proxyState.getRow$realm().setString(columnInfo.shIndex, value);
            }
        }
    }

    /**
     * Reads the sr column the same way realmGet$sh reads sh.
     */
    @SuppressWarnings("cast")
    @Override
    public String realmGet$sr() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.srIndex);
    }

    @Override
    public void realmSet$sr(String value) {
        // Same scheme as realmSet$sh, applied to the sr column.
        if (proxyState.isUnderConstruction()) {
            // default value of the field 'sr'
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.srIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.srIndex, row.getIndex(), value, true);
            }
        } else {
            proxyState.getRealm$realm().checkIfValid();
            if (value == null) {
                proxyState.getRow$realm().setNull(columnInfo.srIndex);
            } else {
                proxyState.getRow$realm().setString(columnInfo.srIndex, value);
            }
        }
    }

    /**
     * Returns a RealmList of DbHome backed by the row's link list for p.
     */
    @SuppressWarnings("cast")
    @Override
    public RealmList<com.alvavia.purifylcd.db.models.DbHome> realmGet$p() {
        // The wrapper is created once per proxy and cached in pRealmList, so repeated calls return
        // the same list object.
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (pRealmList != null) {
            return pRealmList;
        } else {
            LinkView linkView = proxyState.getRow$realm().getLinkList(columnInfo.pIndex);
            pRealmList = new RealmList<com.alvavia.purifylcd.db.models.DbHome>(com.alvavia.purifylcd.db.models.DbHome.class, linkView, proxyState.getRealm$realm());
            return pRealmList;
        }
    }

    /**
     * Replaces all links stored in p with the given list, in list order.
     */
    @Override
    public void realmSet$p(RealmList<com.alvavia.purifylcd.db.models.DbHome> value) {
        // During construction nothing is written if default values are refused or if p is among
        // the excluded fields, as it is when the JSON import fills p itself. An unmanaged list is
        // rebuilt so that each unmanaged DbHome is first copied into this Realm with copyToRealm;
        // null and already managed items are kept as they are.
        if (proxyState.isUnderConstruction()) {
            // default value of the field 'p'
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("p")) {
                return;
            }
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<com.alvavia.purifylcd.db.models.DbHome> original = value;
                value = new RealmList<com.alvavia.purifylcd.db.models.DbHome>();
                for (com.alvavia.purifylcd.db.models.DbHome item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealm(item));
                    }
                }
            }
        }

        // From here on, during construction or not, the stored links are cleared and then re-added
        // one row index at a time. A null value leaves the list empty, e.g. a row with 3 links set
        // to null ends with 0.
        proxyState.getRealm$realm().checkIfValid();
        LinkView links = proxyState.getRow$realm().getLinkList(columnInfo.pIndex);
        links.clear();
        if (value != null) {
            for (RealmModel linkedObject : (RealmList<? extends RealmModel>) value) {
                // Each element must be managed and valid and must belong to this same Realm
                // instance, or IllegalArgumentException is thrown; because the clear already
                // happened, elements before the failing one remain linked.
                if (!(RealmObject.isManaged(linkedObject) && RealmObject.isValid(linkedObject))) {
                    throw new IllegalArgumentException("Each element of 'value' must be a valid managed object.");
                }
                if (((RealmObjectProxy) linkedObject).realmGet$proxyState().getRealm$realm() != proxyState.getRealm$realm()) {
                    throw new IllegalArgumentException("Each element of 'value' must belong to the same Realm.");
                }
                links.add(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getIndex());
            }
        }
    }

    /**
     * The t column is read as long and narrowed to int.
     */
    @SuppressWarnings("cast")
    @Override
    public int realmGet$t() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.tIndex);
    }

    @Override
    public void realmSet$t(int value) {
        // Same default-value handling as the string setters; the int is widened to long without
        // loss, and there is no null case because the column is required.
        if (proxyState.isUnderConstruction()) {
            // default value of the field 't'
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.tIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.tIndex, value);
        }
    }

    /**
     * The rev column is read as long and narrowed to int.
     */
    @SuppressWarnings("cast")
    @Override
    public int realmGet$rev() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.revIndex);
    }

    @Override
    public void realmSet$rev(int value) {
        // Same scheme as realmSet$t, applied to the rev column.
        if (proxyState.isUnderConstruction()) {
            // default value of the field 'rev'
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.revIndex, row.getIndex(), value, true);
        } else {
            proxyState.getRealm$realm().checkIfValid();
            proxyState.getRow$realm().setLong(columnInfo.revIndex, value);
        }
    }

    /**
     * Describes the expected schema: key is a required, indexed integer primary key, sh and sr are
     * optional strings, p is a list linking to DbHome, and t and rev are required integers,
     * matching the checks in validateTable.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("SaveDbRoomsRequest");
        builder.addProperty("key", RealmFieldType.INTEGER, true, true, true);
        builder.addProperty("sh", RealmFieldType.STRING, false, false, false);
        builder.addProperty("sr", RealmFieldType.STRING, false, false, false);
        builder.addLinkedProperty("p", RealmFieldType.LIST, "DbHome");
        builder.addProperty("t", RealmFieldType.INTEGER, false, false, true);
        builder.addProperty("rev", RealmFieldType.INTEGER, false, false, true);
        return builder.build();
    }

    /**
     * Built once when the class is loaded and returned by getExpectedObjectSchemaInfo.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Checks an existing table against the expected schema and returns its column indexes,
     * throwing RealmMigrationNeededException at the first mismatch.
     */
    public static SaveDbRoomsRequestColumnInfo validateTable(SharedRealm sharedRealm, boolean allowExtraColumns) {
        if (!sharedRealm.hasTable("class_SaveDbRoomsRequest")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "The 'SaveDbRoomsRequest' class is missing from the schema for this Realm.");
        }
        Table table = sharedRealm.getTable("class_SaveDbRoomsRequest");
        final long columnCount = table.getColumnCount();
        // Example: 5 columns always fail; 7 columns are only logged when allowExtraColumns is true
        // and fail otherwise.
        if (columnCount != 6) {
            if (columnCount < 6) {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is less than expected - expected 6 but was " + columnCount);
            }
            if (allowExtraColumns) {
                RealmLog.debug("Field count is more than expected - expected 6 but was %1$d", columnCount);
            } else {
                throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field count is more than expected - expected 6 but was " + columnCount);
            }
        }
        // Maps every column name, extras included, to its type, so the per-field checks below find
        // columns by name rather than by position.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        // Indexes are resolved before the per-field checks because those checks use them for the
        // nullability, search index and link-target tests.
        final SaveDbRoomsRequestColumnInfo columnInfo = new SaveDbRoomsRequestColumnInfo(sharedRealm, table);

        // The table must have a primary key, and it must be the key column.
        if (!table.hasPrimaryKey()) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Primary key not defined for field 'key' in existing Realm file. @PrimaryKey was added.");
        }
        if (table.getPrimaryKey() != columnInfo.keyIndex) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Primary Key annotation definition was changed, from field " + table.getColumnName(table.getPrimaryKey()) + " to field key");
        }
        if (!columnTypes.containsKey("key")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'key' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("key") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'key' in existing Realm file.");
        }
        // key must be non-nullable and must carry a search index.
        if (table.isColumnNullable(columnInfo.keyIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'key' does support null values in the existing Realm file. Use corresponding boxed type for field 'key' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("key"))) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Index not defined for field 'key' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }
        if (!columnTypes.containsKey("sh")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'sh' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sh") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'sh' in existing Realm file.");
        }
        // sh and sr must be nullable, matching the optional strings in the expected schema.
        if (!table.isColumnNullable(columnInfo.shIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'sh' is required. Either set @Required to field 'sh' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("sr")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'sr' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sr") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'String' for field 'sr' in existing Realm file.");
        }
        if (!table.isColumnNullable(columnInfo.srIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'sr' is required. Either set @Required to field 'sr' or migrate using RealmObjectSchema.setNullable().");
        }
        // p must be a LIST column, the DbHome table must exist, and the link target must have the
        // same schema as that table.
        if (!columnTypes.containsKey("p")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'p'");
        }
        if (columnTypes.get("p") != RealmFieldType.LIST) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'DbHome' for field 'p'");
        }
        if (!sharedRealm.hasTable("class_DbHome")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing class 'class_DbHome' for field 'p'");
        }
        Table dbHomeTable = sharedRealm.getTable("class_DbHome");
        if (!table.getLinkTarget(columnInfo.pIndex).hasSameSchema(dbHomeTable)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid RealmList type for field 'p': '" + table.getLinkTarget(columnInfo.pIndex).getName() + "' expected - was '" + dbHomeTable.getName() + "'");
        }
        if (!columnTypes.containsKey("t")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 't' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("t") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 't' in existing Realm file.");
        }
        // t and rev, like key, must be non-nullable integers.
        if (table.isColumnNullable(columnInfo.tIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 't' does support null values in the existing Realm file. Use corresponding boxed type for field 't' or migrate using RealmObjectSchema.setNullable().");
        }
        if (!columnTypes.containsKey("rev")) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Missing field 'rev' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("rev") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Invalid type 'int' for field 'rev' in existing Realm file.");
        }
        if (table.isColumnNullable(columnInfo.revIndex)) {
            throw new RealmMigrationNeededException(sharedRealm.getPath(), "Field 'rev' does support null values in the existing Realm file. Use corresponding boxed type for field 'rev' or migrate using RealmObjectSchema.setNullable().");
        }
        return columnInfo;
    }

    /**
     * Table name used by validateTable: the model name with the class_ prefix.
     */
    public static String getTableName() {
        return "class_SaveDbRoomsRequest";
    }

    /**
     * Returns the shared unmodifiable list built in the static block.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * With update true, a row whose key equals the JSON key is reused; otherwise a new row is
     * created with that key, and a JSON object without key is rejected. Fields missing from the
     * JSON stay as they are, or at their defaults on a new row; fields that are present are
     * written through the proxy setters.
     */
    @SuppressWarnings("cast")
    public static com.alvavia.purifylcd.db.models.SaveDbRoomsRequest createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Names of fields the JSON will set itself, so that creating the row does not first apply
        // the model's default for them; only p is ever added.
        final List<String> excludeFields = new ArrayList<String>(1);
        com.alvavia.purifylcd.db.models.SaveDbRoomsRequest obj = null;
        if (update) {
            Table table = realm.getTable(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
            long pkColumnIndex = table.getPrimaryKey();
            long rowIndex = -1L;
            // A JSON null key leaves rowIndex at -1, so the code goes on to create a row.
            if (!json.isNull("key")) {
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("key"));
            }
            if (rowIndex != -1L) {
                // Binds the found row to a new proxy through the thread-local context; the finally
                // block clears it so a later construction on this thread does not pick up this
                // row.
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.schema.getColumnInfo(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class), false, Collections.<String> emptyList());
                    obj = new io.realm.SaveDbRoomsRequestRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        if (obj == null) {
            if (json.has("p")) {
                excludeFields.add("p");
            }
            // The key is needed at creation because the row is made together with its primary key;
            // a JSON null key is passed on as null.
            if (json.has("key")) {
                if (json.isNull("key")) {
                    obj = (io.realm.SaveDbRoomsRequestRealmProxy) realm.createObjectInternal(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.SaveDbRoomsRequestRealmProxy) realm.createObjectInternal(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class, json.getInt("key"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'key'.");
            }
        }
        // For each optional field, a missing name leaves the value untouched and a JSON null
        // stores null.
        if (json.has("sh")) {
            if (json.isNull("sh")) {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sh(null);
            } else {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sh((String) json.getString("sh"));
            }
        }
        if (json.has("sr")) {
            if (json.isNull("sr")) {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sr(null);
            } else {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sr((String) json.getString("sr"));
            }
        }
        // A JSON array replaces the list contents: the list is cleared and each element is created
        // or updated through DbHomeRealmProxy with the same update flag, then appended in array
        // order. A JSON null goes through realmSet$p(null), which leaves no links.
        if (json.has("p")) {
            if (json.isNull("p")) {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$p(null);
            } else {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmGet$p().clear();
                JSONArray array = json.getJSONArray("p");
                for (int i = 0; i < array.length(); i++) {
                    com.alvavia.purifylcd.db.models.DbHome item = DbHomeRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmGet$p().add(item);
                }
            }
        }
        // t and rev are required, so an explicit JSON null raises IllegalArgumentException instead
        // of writing anything.
        if (json.has("t")) {
            if (json.isNull("t")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 't' to null.");
            } else {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$t((int) json.getInt("t"));
            }
        }
        if (json.has("rev")) {
            if (json.isNull("rev")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'rev' to null.");
            } else {
                ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$rev((int) json.getInt("rev"));
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object token by token into an unmanaged object and only writes it into the
     * Realm at the end through copyToRealm. Names other than the six fields are skipped; key must
     * be present and not null.
     */
    @TargetApi(11)
    @SuppressWarnings("cast")
    public static com.alvavia.purifylcd.db.models.SaveDbRoomsRequest createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        boolean jsonHasPrimaryKey = false;
        com.alvavia.purifylcd.db.models.SaveDbRoomsRequest obj = new com.alvavia.purifylcd.db.models.SaveDbRoomsRequest();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("key")) {
                // The null token is consumed before throwing, so the reader has moved past the
                // value.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'key' to null.");
                } else {
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$key((int) reader.nextInt());
                    jsonHasPrimaryKey = true;
                }
            } else if (name.equals("sh")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sh(null);
                } else {
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sh((String) reader.nextString());
                }
            } else if (name.equals("sr")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sr(null);
                } else {
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$sr((String) reader.nextString());
                }
            } else if (name.equals("p")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$p(null);
                } else {
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$p(new RealmList<com.alvavia.purifylcd.db.models.DbHome>());
                    reader.beginArray();
                    while (reader.hasNext()) {
                        com.alvavia.purifylcd.db.models.DbHome item = DbHomeRealmProxy.createUsingJsonStream(realm, reader);
                        ((SaveDbRoomsRequestRealmProxyInterface) obj).realmGet$p().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("t")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 't' to null.");
                } else {
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$t((int) reader.nextInt());
                }
            } else if (name.equals("rev")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'rev' to null.");
                } else {
                    ((SaveDbRoomsRequestRealmProxyInterface) obj).realmSet$rev((int) reader.nextInt());
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after the whole object is read, since key may appear anywhere among the
        // names.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'key'.");
        }
        // The finished unmanaged object is copied into the Realm, and the managed result is
        // returned.
        return realm.copyToRealm(obj);
    }

    /**
     * Copies a model object into realm. Objects belonging to a Realm on another thread are
     * rejected, and an object already managed by a Realm with the same path is returned unchanged.
     * Otherwise the cache, keyed by source object, maps an object reached twice in one graph to
     * one managed object. With update true and an existing row holding the same key, that row is
     * updated in place; in every other case copy creates a new row.
     */
    public static com.alvavia.purifylcd.db.models.SaveDbRoomsRequest copyOrUpdate(Realm realm, com.alvavia.purifylcd.db.models.SaveDbRoomsRequest object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return object;
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (com.alvavia.purifylcd.db.models.SaveDbRoomsRequest) cachedRealmObject;
        } else {
            com.alvavia.purifylcd.db.models.SaveDbRoomsRequest realmObject = null;
            boolean canUpdate = update;
            if (canUpdate) {
                Table table = realm.getTable(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
                long pkColumnIndex = table.getPrimaryKey();
                // A result of -1 means no row has this key, which turns the update into a plain
                // copy.
                long rowIndex = table.findFirstLong(pkColumnIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
                if (rowIndex != -1L) {
                    try {
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.schema.getColumnInfo(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class), false, Collections.<String> emptyList());
                        realmObject = new io.realm.SaveDbRoomsRequestRealmProxy();
                        // The proxy is cached before update runs, so later references to the same
                        // source within this call resolve to it.
                        cache.put(object, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                } else {
                    canUpdate = false;
                }
            }

            if (canUpdate) {
                return update(realm, realmObject, object, cache);
            } else {
                return copy(realm, object, update, cache);
            }
        }
    }

    /**
     * Creates a row with the source key and fills it from the source. The new proxy is cached
     * before links are copied, so a later reference to the same source within this call reuses it;
     * each DbHome in p is copied through copyOrUpdate with the same update flag, preserving order.
     */
    public static com.alvavia.purifylcd.db.models.SaveDbRoomsRequest copy(Realm realm, com.alvavia.purifylcd.db.models.SaveDbRoomsRequest newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (com.alvavia.purifylcd.db.models.SaveDbRoomsRequest) cachedRealmObject;
        } else {
            // The false argument turns off default values, because every field is copied
            // explicitly below.
            com.alvavia.purifylcd.db.models.SaveDbRoomsRequest realmObject = realm.createObjectInternal(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class, ((SaveDbRoomsRequestRealmProxyInterface) newObject).realmGet$key(), false, Collections.<String>emptyList());
            cache.put(newObject, (RealmObjectProxy) realmObject);
            SaveDbRoomsRequestRealmProxyInterface realmObjectSource = (SaveDbRoomsRequestRealmProxyInterface) newObject;
            SaveDbRoomsRequestRealmProxyInterface realmObjectCopy = (SaveDbRoomsRequestRealmProxyInterface) realmObject;
            realmObjectCopy.realmSet$sh(realmObjectSource.realmGet$sh());
            realmObjectCopy.realmSet$sr(realmObjectSource.realmGet$sr());

            RealmList<com.alvavia.purifylcd.db.models.DbHome> pList = realmObjectSource.realmGet$p();
            if (pList != null) {
                // Appends to the new row's empty link list; items already in the cache are linked
                // without being copied again.
                RealmList<com.alvavia.purifylcd.db.models.DbHome> pRealmList = realmObjectCopy.realmGet$p();
                for (int i = 0; i < pList.size(); i++) {
                    com.alvavia.purifylcd.db.models.DbHome pItem = pList.get(i);
                    com.alvavia.purifylcd.db.models.DbHome cachep = (com.alvavia.purifylcd.db.models.DbHome) cache.get(pItem);
                    if (cachep != null) {
                        pRealmList.add(cachep);
                    } else {
                        pRealmList.add(DbHomeRealmProxy.copyOrUpdate(realm, pItem, update, cache));
                    }
                }
            }

            realmObjectCopy.realmSet$t(realmObjectSource.realmGet$t());
            realmObjectCopy.realmSet$rev(realmObjectSource.realmGet$rev());
            return realmObject;
        }
    }

    /**
     * Writes one object through native table calls without building proxies and returns its row
     * index; a managed object of a Realm with the same path just returns its own row index. A new
     * row is created with the key, and a key that already exists goes to
     * throwDuplicatePrimaryKeyException. Null strings are simply not written on the new row.
     */
    public static long insert(Realm realm, com.alvavia.purifylcd.db.models.SaveDbRoomsRequest object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long tableNativePtr = table.getNativePtr();
        SaveDbRoomsRequestColumnInfo columnInfo = (SaveDbRoomsRequestColumnInfo) realm.schema.getColumnInfo(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long pkColumnIndex = table.getPrimaryKey();
        long rowIndex = -1L;
        Integer primaryKeyValue = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
        }
        if (rowIndex == -1L) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
        } else {
            // Reached when a row already holds this key; insert never overwrites an existing row.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The row is cached before the links are written, so later encounters of this object
        // within the same call reuse the row instead of inserting again.
        cache.put(object, rowIndex);
        String realmGet$sh = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sh();
        if (realmGet$sh != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.shIndex, rowIndex, realmGet$sh, false);
        }
        String realmGet$sr = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sr();
        if (realmGet$sr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.srIndex, rowIndex, realmGet$sr, false);
        }

        RealmList<com.alvavia.purifylcd.db.models.DbHome> pList = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$p();
        if (pList != null) {
            // Links are appended to the new row's list; a DbHome gets inserted only when the cache
            // has no row index for it yet.
            long pNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pIndex, rowIndex);
            for (com.alvavia.purifylcd.db.models.DbHome pItem : pList) {
                Long cacheItemIndexp = cache.get(pItem);
                if (cacheItemIndexp == null) {
                    cacheItemIndexp = DbHomeRealmProxy.insert(realm, pItem, cache);
                }
                LinkView.nativeAdd(pNativeLinkViewPtr, cacheItemIndexp);
            }
        }

        // The false flag writes these as normal values, not as defaults.
        Table.nativeSetLong(tableNativePtr, columnInfo.tIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$t(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.revIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$rev(), false);
        return rowIndex;
    }

    /**
     * Applies the single-object insert steps to each object from the iterator, looking up the
     * table, native pointer, column info and key column once for the whole batch. Objects already
     * in the cache are skipped, and managed objects of a Realm with the same path are only
     * recorded with their row index.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long tableNativePtr = table.getNativePtr();
        SaveDbRoomsRequestColumnInfo columnInfo = (SaveDbRoomsRequestColumnInfo) realm.schema.getColumnInfo(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long pkColumnIndex = table.getPrimaryKey();
        com.alvavia.purifylcd.db.models.SaveDbRoomsRequest object = null;
        while (objects.hasNext()) {
            object = (com.alvavia.purifylcd.db.models.SaveDbRoomsRequest) objects.next();
            // The cache check stops an object that appears twice in the iterator, or was inserted
            // as a link, from being written again.
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                long rowIndex = -1L;
                Integer primaryKeyValue = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
                }
                if (rowIndex == -1L) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
                } else {
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$sh = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sh();
                if (realmGet$sh != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.shIndex, rowIndex, realmGet$sh, false);
                }
                String realmGet$sr = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sr();
                if (realmGet$sr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.srIndex, rowIndex, realmGet$sr, false);
                }

                RealmList<com.alvavia.purifylcd.db.models.DbHome> pList = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$p();
                if (pList != null) {
                    long pNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pIndex, rowIndex);
                    for (com.alvavia.purifylcd.db.models.DbHome pItem : pList) {
                        Long cacheItemIndexp = cache.get(pItem);
                        if (cacheItemIndexp == null) {
                            cacheItemIndexp = DbHomeRealmProxy.insert(realm, pItem, cache);
                        }
                        LinkView.nativeAdd(pNativeLinkViewPtr, cacheItemIndexp);
                    }
                }

                Table.nativeSetLong(tableNativePtr, columnInfo.tIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$t(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.revIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$rev(), false);
            }
        }
    }

    /**
     * Like insert, but a row that already has the same key is overwritten instead of raising a
     * duplicate key error. Because the row may hold old data, null strings are written as null and
     * the p link list is cleared before new links are added. Example: an existing row with 3 links
     * and a source whose p holds 1 item ends with 1 link, while a null p leaves 0.
     */
    public static long insertOrUpdate(Realm realm, com.alvavia.purifylcd.db.models.SaveDbRoomsRequest object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long tableNativePtr = table.getNativePtr();
        SaveDbRoomsRequestColumnInfo columnInfo = (SaveDbRoomsRequestColumnInfo) realm.schema.getColumnInfo(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long pkColumnIndex = table.getPrimaryKey();
        long rowIndex = -1L;
        Integer primaryKeyValue = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key();
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
        }
        if (rowIndex == -1L) {
            // Only when no row has the key is a new one created; otherwise rowIndex points at the
            // row to overwrite.
            rowIndex = OsObject.createRowWithPrimaryKey(table, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
        }
        cache.put(object, rowIndex);
        String realmGet$sh = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sh();
        if (realmGet$sh != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.shIndex, rowIndex, realmGet$sh, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.shIndex, rowIndex, false);
        }
        String realmGet$sr = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sr();
        if (realmGet$sr != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.srIndex, rowIndex, realmGet$sr, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.srIndex, rowIndex, false);
        }

        long pNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pIndex, rowIndex);
        // Clearing first makes the stored list equal to the source list rather than appending to
        // old links.
        LinkView.nativeClear(pNativeLinkViewPtr);
        RealmList<com.alvavia.purifylcd.db.models.DbHome> pList = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$p();
        if (pList != null) {
            for (com.alvavia.purifylcd.db.models.DbHome pItem : pList) {
                Long cacheItemIndexp = cache.get(pItem);
                if (cacheItemIndexp == null) {
                    // Linked items go through insertOrUpdate as well, so they follow the same
                    // create-or-overwrite mode as this object.
                    cacheItemIndexp = DbHomeRealmProxy.insertOrUpdate(realm, pItem, cache);
                }
                LinkView.nativeAdd(pNativeLinkViewPtr, cacheItemIndexp);
            }
        }

        Table.nativeSetLong(tableNativePtr, columnInfo.tIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$t(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.revIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$rev(), false);
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate, with the same cache skip and same-path shortcut as the batch
     * insert; existing rows are overwritten field by field, nulls and the cleared link list
     * included.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long tableNativePtr = table.getNativePtr();
        SaveDbRoomsRequestColumnInfo columnInfo = (SaveDbRoomsRequestColumnInfo) realm.schema.getColumnInfo(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest.class);
        long pkColumnIndex = table.getPrimaryKey();
        com.alvavia.purifylcd.db.models.SaveDbRoomsRequest object = null;
        while (objects.hasNext()) {
            object = (com.alvavia.purifylcd.db.models.SaveDbRoomsRequest) objects.next();
            if(!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                    cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex());
                    continue;
                }
                long rowIndex = -1L;
                Integer primaryKeyValue = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key();
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
                }
                if (rowIndex == -1L) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$key());
                }
                cache.put(object, rowIndex);
                String realmGet$sh = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sh();
                if (realmGet$sh != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.shIndex, rowIndex, realmGet$sh, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.shIndex, rowIndex, false);
                }
                String realmGet$sr = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$sr();
                if (realmGet$sr != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.srIndex, rowIndex, realmGet$sr, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.srIndex, rowIndex, false);
                }

                long pNativeLinkViewPtr = Table.nativeGetLinkView(tableNativePtr, columnInfo.pIndex, rowIndex);
                LinkView.nativeClear(pNativeLinkViewPtr);
                RealmList<com.alvavia.purifylcd.db.models.DbHome> pList = ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$p();
                if (pList != null) {
                    for (com.alvavia.purifylcd.db.models.DbHome pItem : pList) {
                        Long cacheItemIndexp = cache.get(pItem);
                        if (cacheItemIndexp == null) {
                            cacheItemIndexp = DbHomeRealmProxy.insertOrUpdate(realm, pItem, cache);
                        }
                        LinkView.nativeAdd(pNativeLinkViewPtr, cacheItemIndexp);
                    }
                }

                Table.nativeSetLong(tableNativePtr, columnInfo.tIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$t(), false);
                Table.nativeSetLong(tableNativePtr, columnInfo.revIndex, rowIndex, ((SaveDbRoomsRequestRealmProxyInterface) object).realmGet$rev(), false);
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, following links up to maxDepth levels. The
     * cache maps each source to its copy and the smallest depth at which it was copied. Example:
     * with maxDepth 0 the copy gets its scalar fields and p set to null; with maxDepth 1 p is
     * filled with DbHome copies made at depth 1.
     */
    public static com.alvavia.purifylcd.db.models.SaveDbRoomsRequest createDetachedCopy(com.alvavia.purifylcd.db.models.SaveDbRoomsRequest realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Beyond maxDepth, or for a null source, null is returned for the caller to store.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        com.alvavia.purifylcd.db.models.SaveDbRoomsRequest unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new com.alvavia.purifylcd.db.models.SaveDbRoomsRequest();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (com.alvavia.purifylcd.db.models.SaveDbRoomsRequest)cachedObject.object;
            } else {
                unmanagedObject = (com.alvavia.purifylcd.db.models.SaveDbRoomsRequest)cachedObject.object;
                cachedObject.minDepth = currentDepth;
            }
        }
        SaveDbRoomsRequestRealmProxyInterface unmanagedCopy = (SaveDbRoomsRequestRealmProxyInterface) unmanagedObject;
        SaveDbRoomsRequestRealmProxyInterface realmSource = (SaveDbRoomsRequestRealmProxyInterface) realmObject;
        // Sets key directly on the unmanaged copy; it is an ordinary model object, so the proxy's
        // key rule does not apply.
        unmanagedCopy.realmSet$key(realmSource.realmGet$key());
        unmanagedCopy.realmSet$sh(realmSource.realmGet$sh());
        unmanagedCopy.realmSet$sr(realmSource.realmGet$sr());

        // Deep copy of p
        if (currentDepth == maxDepth) {
            unmanagedCopy.realmSet$p(null);
        } else {
            RealmList<com.alvavia.purifylcd.db.models.DbHome> managedpList = realmSource.realmGet$p();
            RealmList<com.alvavia.purifylcd.db.models.DbHome> unmanagedpList = new RealmList<com.alvavia.purifylcd.db.models.DbHome>();
            // The empty list is attached before it is filled, and each item is copied at
            // currentDepth + 1 with the shared cache.
            unmanagedCopy.realmSet$p(unmanagedpList);
            int nextDepth = currentDepth + 1;
            int size = managedpList.size();
            for (int i = 0; i < size; i++) {
                com.alvavia.purifylcd.db.models.DbHome item = DbHomeRealmProxy.createDetachedCopy(managedpList.get(i), nextDepth, maxDepth, cache);
                unmanagedpList.add(item);
            }
        }

        unmanagedCopy.realmSet$t(realmSource.realmGet$t());
        unmanagedCopy.realmSet$rev(realmSource.realmGet$rev());

        return unmanagedObject;
    }

    /**
     * Overwrites an existing managed row with the source's fields, key excepted, and returns the
     * managed object. p is cleared and rebuilt in source order, and a null source list leaves it
     * empty; linked items not found in the cache go through copyOrUpdate with update forced to
     * true.
     */
    static com.alvavia.purifylcd.db.models.SaveDbRoomsRequest update(Realm realm, com.alvavia.purifylcd.db.models.SaveDbRoomsRequest realmObject, com.alvavia.purifylcd.db.models.SaveDbRoomsRequest newObject, Map<RealmModel, RealmObjectProxy> cache) {
        SaveDbRoomsRequestRealmProxyInterface realmObjectTarget = (SaveDbRoomsRequestRealmProxyInterface) realmObject;
        SaveDbRoomsRequestRealmProxyInterface realmObjectSource = (SaveDbRoomsRequestRealmProxyInterface) newObject;
        realmObjectTarget.realmSet$sh(realmObjectSource.realmGet$sh());
        realmObjectTarget.realmSet$sr(realmObjectSource.realmGet$sr());
        RealmList<com.alvavia.purifylcd.db.models.DbHome> pList = realmObjectSource.realmGet$p();
        RealmList<com.alvavia.purifylcd.db.models.DbHome> pRealmList = realmObjectTarget.realmGet$p();
        pRealmList.clear();
        if (pList != null) {
            for (int i = 0; i < pList.size(); i++) {
                com.alvavia.purifylcd.db.models.DbHome pItem = pList.get(i);
                com.alvavia.purifylcd.db.models.DbHome cachep = (com.alvavia.purifylcd.db.models.DbHome) cache.get(pItem);
                if (cachep != null) {
                    pRealmList.add(cachep);
                } else {
                    pRealmList.add(DbHomeRealmProxy.copyOrUpdate(realm, pItem, true, cache));
                }
            }
        }
        realmObjectTarget.realmSet$t(realmObjectSource.realmGet$t());
        realmObjectTarget.realmSet$rev(realmObjectSource.realmGet$rev());
        return realmObject;
    }

    /**
     * Returns "Invalid object" for an invalid proxy instead of reading its row; otherwise lists
     * each field, with p shown only by its size. Example: key 5, sh null, sr "a", two DbHome
     * links, t 1, rev 2 gives SaveDbRoomsRequest =
     * proxy[{key:5},{sh:null},{sr:a},{p:RealmList<DbHome>[2]},{t:1},{rev:2}].
     */
    @Override
    public String toString() {
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("SaveDbRoomsRequest = proxy[");
        stringBuilder.append("{key:");
        stringBuilder.append(realmGet$key());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sh:");
        stringBuilder.append(realmGet$sh() != null ? realmGet$sh() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sr:");
        stringBuilder.append(realmGet$sr() != null ? realmGet$sr() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{p:");
        stringBuilder.append("RealmList<DbHome>[").append(realmGet$p().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{t:");
        stringBuilder.append(realmGet$t());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{rev:");
        stringBuilder.append(realmGet$rev());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Returns the state bound by realm$injectObjectContext; the other proxies and static helpers
     * in this file read Realm and row through it.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hash derived from Realm path, table name and row index, the same three values equals
     * compares, so equal proxies get equal hashes.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The long row index is folded into an int by xoring its high and low 32 bits, e.g. index
        // 5 contributes 5.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they are of the same class and point to the same row index in a
     * table with the same name, in a Realm with the same path; field values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SaveDbRoomsRequestRealmProxy aSaveDbRoomsRequest = (SaveDbRoomsRequestRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aSaveDbRoomsRequest.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aSaveDbRoomsRequest.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row index is compared last, after the path and table name checks have passed.
        if (proxyState.getRow$realm().getIndex() != aSaveDbRoomsRequest.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
