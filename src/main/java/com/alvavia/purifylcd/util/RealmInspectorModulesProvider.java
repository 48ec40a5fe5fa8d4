/*
 * Supplies Stetho's default inspector modules plus a database driver that presents the app's
 * default Realm. The driver lists one database, whose tables are the Realm schema's class names,
 * and answers only plain four-word SELECT queries. It builds a MatrixCursor from the table's JSON
 * rows and hands it to the inspector's handler. The row limit and order come from the Builder and
 * are fixed once the provider is built.
 */
package com.alvavia.purifylcd.util;

import android.content.Context;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import com.facebook.stetho.InspectorModulesProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.module.Database;
import com.facebook.stetho.inspector.protocol.module.DatabaseDescriptor;
import com.facebook.stetho.inspector.protocol.module.DatabaseDriver2;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.realm.DynamicRealm;
import io.realm.RealmConfiguration;
import io.realm.RealmObjectSchema;

/**
 * Stetho inspector modules for the debug inspector: Stetho's default modules, with the Realm
 * database as a database whose tables are the model classes. The builder keeps the settings for
 * showing database rows: the row limit and whether rows are listed in descending order.
 */
public class RealmInspectorModulesProvider implements InspectorModulesProvider {

    private final Context mContext;
    private final long mLimit;
    private final boolean mDescendingOrder;

    private RealmInspectorModulesProvider(Context context, long limit, boolean descendingOrder) {
        this.mContext = context;
        this.mLimit = limit;
        this.mDescendingOrder = descendingOrder;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    @Override
    public Iterable<ChromeDevtoolsDomain> get() {
        // Each call builds a new module list and driver; the driver reads mLimit and
        // mDescendingOrder through the enclosing instance.
        return new Stetho.DefaultInspectorModulesBuilder(mContext)
                .provideDatabaseDriver(new RealmDatabaseDriver(mContext))
                .finish();
    }

    private static class RealmDescriptor implements DatabaseDescriptor {
        @Override
        public String name() {
            // This is the single database entry shown in the inspector; its name is only a label
            // and is not used to open the Realm.
            return "default.realm";
        }
    }

    /**
     * Answers the inspector's "SELECT * FROM table" with the table's rows, at most mLimit of them,
     * newest first when mDescendingOrder is set.
     */
    private class RealmDatabaseDriver extends DatabaseDriver2<RealmDescriptor> {

        RealmDatabaseDriver(Context context) {
            super(context);
        }

        @Override
        public List<RealmDescriptor> getDatabaseNames() {
            return Collections.singletonList(new RealmDescriptor());
        }

        @Override
        public List<String> getTableNames(RealmDescriptor database) {
            List<String> names = new ArrayList<>();
            // Each call opens the Realm with a default configuration and lists every class in its
            // schema, in the order the schema returns them.
            for (RealmObjectSchema table : openRealm().getSchema().getAll()) {
                names.add(table.getClassName());
            }
            return names;
        }

        @Override
        public Database.ExecuteSQLResponse executeSQL(RealmDescriptor database, String query, ExecuteResultHandler<Database.ExecuteSQLResponse> handler) throws SQLiteException {
            // The query must split into exactly four whitespace-separated words, with SELECT first
            // and FROM third in any case; for example "select * from Sensor" reads table Sensor.
            String[] words = query.trim().split("\\s+");
            if (words.length != 4 || !words[0].equalsIgnoreCase("SELECT") || !words[2].equalsIgnoreCase("FROM")) {
                throw new SQLiteException("Only SELECT * FROM <table> is supported");
            }
            // Quotes, backticks, brackets and semicolons are stripped from the table word, so
            // "[Sensor];" also resolves to Sensor.
            RealmObjectSchema table = openRealm().getSchema().get(words[3].replaceAll("[\"'`\\[\\];]", ""));
            if (table == null) {
                throw new SQLiteException("no such table: " + words[3]);
            }
            List<JsonObject> rows = table.getRows();
            // The rows are reversed before the limit is applied, so with 10 rows, limit 3 and
            // descending order the cursor holds rows 10, 9 and 8.
            if (mDescendingOrder) {
                Collections.reverse(rows);
            }
            // Columns are the union of all rows' keys in first-seen order. They are gathered over
            // every row, including rows the limit later drops.
            List<String> columns = new ArrayList<>();
            for (JsonObject row : rows) {
                for (String column : row.keySet()) {
                    if (!columns.contains(column)) columns.add(column);
                }
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            for (JsonObject row : rows.subList(0, (int) Math.min(mLimit, rows.size()))) {
                Object[] values = new Object[columns.size()];
                for (Map.Entry<String, JsonElement> field : row.entrySet()) {
                    JsonElement value = field.getValue();
                    // A key missing from a row leaves that cell null. JSON null stays null,
                    // primitives become their string form, and nested objects or arrays become
                    // their JSON text.
                    values[columns.indexOf(field.getKey())] = value.isJsonNull() ? null
                            : value.isJsonPrimitive() ? value.getAsString() : value.toString();
                }
                cursor.addRow(values);
            }
            try {
                // The cursor is closed once the handler returns or throws, so the handler must
                // read it before returning.
                return handler.handleSelect(cursor);
            } finally {
                cursor.close();
            }
        }

        /** Read only: nothing is saved back, so it needs no close. */
        private DynamicRealm openRealm() {
            return DynamicRealm.getInstance(new RealmConfiguration.Builder().build());
        }
    }

    public static class Builder {
        private final Context mContext;
        /**
         * By default every row is kept, since Math.min with Long.MAX_VALUE yields the row count,
         * and rows stay in their stored order.
         */
        private long mLimit = Long.MAX_VALUE;
        private boolean mDescendingOrder = false;

        private Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Most rows shown per table.
         */
        public Builder withLimit(long limit) {
            this.mLimit = limit;
            return this;
        }

        /**
         * Lists rows from the last to the first.
         */
        public Builder withDescendingOrder() {
            this.mDescendingOrder = true;
            return this;
        }

        public RealmInspectorModulesProvider build() {
            return new RealmInspectorModulesProvider(mContext, mLimit, mDescendingOrder);
        }
    }
}
