/*
 * Checks what the app does at startup with a database file already on disk. Each nested PurifyApp
 * subclass writes default.realm through saveDatabase with a chosen schema version before the app's
 * own onCreate runs, and Robolectric's @Config picks which subclass starts for a test. The tests
 * then read the resulting schema version and the StmLog row count. The first test also saves rows
 * and queries them through the Database domain built by RealmInspectorModulesProvider, talking to
 * it over a JsonRpcPeer whose session just records what is sent.
 */
package com.alvavia.purifylcd.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvavia.purifylcd.application.PurifyApp;
import com.alvavia.purifylcd.db.models.StmLog;
import com.alvavia.purifylcd.util.RealmInspectorModulesProvider;
import com.facebook.stetho.inspector.jsonrpc.JsonRpcPeer;
import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;
import com.facebook.stetho.inspector.protocol.module.Database;
import com.facebook.stetho.json.ObjectMapper;
import com.facebook.stetho.websocket.SimpleSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The database as the app finds it when it starts: an older schema is migrated, a newer one is
 * deleted; the inspector shows the tables.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /** PurifyApp started over a saved database of the given schema version (the stand-in's file). */
    static void saveDatabase(PurifyApp app, int version) {
        // Each line is one JSON record: a version record carrying the schema version, then the
        // StmLog and SensorDataTable tables with one row each, so the tests can see whether old
        // rows survive startup.
        String lines = "{\"o\":\"v\",\"v\":" + version + "}\n"
                + "{\"o\":\"t\",\"c\":\"StmLog\"}\n"
                + "{\"o\":\"p\",\"c\":\"StmLog\",\"k\":\"1\",\"r\":{\"id\":1,\"v\":\"old\"}}\n"
                + "{\"o\":\"t\",\"c\":\"SensorDataTable\"}\n"
                + "{\"o\":\"p\",\"c\":\"SensorDataTable\",\"k\":\"1\",\"r\":{\"id\":1,\"date\":\"x\",\"co2\":400.0}}\n";
        try {
            // Written to the app's files dir under the default file name, which is the file the
            // default RealmConfiguration in savedVersion and Realm.getDefaultInstance in stmRows
            // open.
            Files.write(new File(app.getFilesDir(), "default.realm").toPath(), lines.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // onCreate cannot throw IOException, so a failed write aborts startup as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public static class Version31App extends PurifyApp {
        @Override
        public void onCreate() {
            // The file is written before super.onCreate so that whatever PurifyApp opens during
            // startup already finds it; swapping the two calls would let startup run without the
            // saved file.
            saveDatabase(this, 31);
            super.onCreate();
        }
    }

    public static class Version40App extends PurifyApp {
        @Override
        public void onCreate() {
            // Version 40 is above the 39 the tests expect after startup, which is the case the app
            // deletes rather than migrates.
            saveDatabase(this, 40);
            super.onCreate();
        }
    }

    private static long savedVersion() {
        // A DynamicRealm opens the file without the model classes, so this reads the stored schema
        // version as startup left it.
        try (DynamicRealm realm = DynamicRealm.getInstance(new RealmConfiguration.Builder().build())) {
            return realm.getVersion();
        }
    }

    private static long stmRows() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(StmLog.class).count();
        }
    }

    @Test
    @Config(application = Version31App.class)
    public void olderDatabaseIsMigratedAndShownByTheInspector() throws Exception {
        // Started at 31, the file ends at 39, so the migration steps ran up to the current
        // version.
        assertEquals(39, savedVersion());
        assertEquals(0, stmRows());                     // steps 36-40 wipe the data
        assertTrue(PurifyApp.getUUID() != null);

        PurifyApp app = (PurifyApp) RuntimeEnvironment.getApplication();
        // Saved after the migration emptied StmLog; the expected rows below show these three got
        // ids 1, 2 and 3 in order.
        for (String v : new String[]{"a", "b", "c"}) app.saveBulkStm(new StmLog("2026-01-01", v));

        Database database = null;
        // The builder limits each table to 2 rows in descending order; of the domains returned,
        // only the Database one is kept.
        for (ChromeDevtoolsDomain d : RealmInspectorModulesProvider.builder(app).withLimit(2).withDescendingOrder().build().get()) {
            if (d instanceof Database) database = (Database) d;
        }
        List<String> sent = new ArrayList<>();
        // The session only records each text message, so the test can read the events the domain
        // pushes when it is enabled.
        JsonRpcPeer peer = new JsonRpcPeer(new ObjectMapper(), new SimpleSession() {
            public void sendText(String payload) { sent.add(payload); }
            public void sendBinary(byte[] payload) { }
            public void close(int code, String reason) { }
            public boolean isOpen() { return true; }
        });
        database.enable(peer, null);
        String id = null;
        // enable reports each database as a message whose params.database holds a name and an id;
        // the id of default.realm is the one the queries must name.
        for (String s : sent) {
            JSONObject db = new JSONObject(s).getJSONObject("params").getJSONObject("database");
            if (db.getString("name").equals("default.realm")) id = db.getString("id");
        }
        Database.ExecuteSQLResponse geo = (Database.ExecuteSQLResponse) database.executeSQL(peer,
                new JSONObject().put("databaseId", id).put("query", "SELECT * FROM GeoData"));
        assertTrue(geo.sqlError == null && geo.values.isEmpty());   // made by the migration
        Database.ExecuteSQLResponse rows = (Database.ExecuteSQLResponse) database.executeSQL(peer,
                new JSONObject().put("databaseId", id).put("query", "SELECT * FROM \"StmLog\""));
        assertEquals("[id, date, v]", rows.columnNames.toString());
        // Worked through: ids 1, 2, 3 in descending order are 3, 2, 1, and the limit of 2 keeps 3
        // and 2; values lists their cells row after row as id, date, v.
        assertEquals("[3, 2026-01-01, c, 2, 2026-01-01, b]", rows.values.toString());
    }

    @Test
    @Config(application = Version40App.class)
    public void newerDatabaseIsDeleted() {
        // A file at 40 also ends at 39 with no rows, because it was dropped and recreated rather
        // than migrated.
        assertEquals(39, savedVersion());
        assertEquals(0, stmRows());
    }
}
