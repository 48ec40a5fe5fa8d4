// Stand-in for Realm 3.x (io.realm), written for this project: the real library needs native code that
// does not run on the JVM. Only the members the app calls are here; see RealmStore for how data is kept.
package io.realm;

import java.io.File;

/**
 * Where the data is saved (the app's files dir, "default.realm"), its schema version and the
 * migration that upgrades older saved data. Configurations with the same path share one store.
 */
public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.file = new File(builder.directory, builder.fileName);
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    String getPath() {
        return file.getAbsolutePath();
    }

    public static class Builder {
        private final File directory;
        private final String fileName = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            directory = Realm.filesDir();
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
