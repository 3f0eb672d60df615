/*
 * Stand-in for Realm Java (io.realm.RealmConfiguration): the schema version and migration that
 * Realm.getInstance applies to the in-memory store.
 */
package io.realm;

/**
 * Only the schema version and migration are kept; unlike Realm's builder, there is no file name,
 * encryption key or in-memory option.
 */
public class RealmConfiguration {

    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(long schemaVersion, RealmMigration migration) {
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public static class Builder {

        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(schemaVersion, migration);
        }
    }
}
