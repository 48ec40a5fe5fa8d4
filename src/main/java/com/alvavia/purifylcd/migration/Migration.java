/*
 * Upgrades the Realm schema in steps: each block runs only when oldVersion is below its target and
 * then increments oldVersion. The blocks therefore chain, and a database at any earlier version
 * passes through every later step in order.
 */
package com.alvavia.purifylcd.migration;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class Migration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        if( oldVersion < 32 ) {
            /********************************************
             * CREATE TABLE GeoData
             * (
             *    dataId Integer, NO NULL, PRIMARY_KEY
             *    lat String, NO NULL
             *    lon String NO NULL
             *
             */
            schema.create("GeoData")
                    .addField("dataId", Integer.class,  FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
                    .addField("lat", String.class, FieldAttribute.REQUIRED)
                    .addField("lon", String.class, FieldAttribute.REQUIRED);
            // The increment is what lets the next block run: starting at 31, this block creates
            // GeoData and reaches 32, and then each later block runs in turn.
            oldVersion++;
        }

        if (oldVersion < 33) {
            // Version 33 needs no schema change, but the counter still advances so that the chain
            // continues.
            oldVersion++;
        }

        if( oldVersion < 34)
        {
            schema.get("StmLog")
                    .addField("date", String.class);

            oldVersion++;
        }

        if( oldVersion < 35)
        {
            schema.get("SensorDataTable")
                    .addField("coQ", Integer.class)
                    .addField("dustQ", Integer.class)
                    .addField("humidQ", Integer.class)
                    .addField("vocQ", Integer.class)
                    .addField("tempQ", Integer.class)
                    .addField("co2Q", Integer.class)
                    .addField("mode", Integer.class)
                    .addField("motorSpeed", Integer.class)
                    .addField("rpm", Integer.class)
                    .addField("selectedSensor", Integer.class);
            oldVersion++;
        }

        if( oldVersion < 36)
        {
            // From here on, each step deletes all objects instead of changing the schema, so a
            // database at 35 or below is cleared five times in one migration.
            realm.deleteAll();
            oldVersion++;
        }

        if( oldVersion < 37)
        {
            realm.deleteAll();
            oldVersion++;
        }

        if( oldVersion < 38)
        {
            realm.deleteAll();
            oldVersion++;
        }

        if( oldVersion < 39)
        {
            realm.deleteAll();
            oldVersion++;
        }

        if( oldVersion < 40)
        {
            realm.deleteAll();
            oldVersion++;
        }



    }
}
