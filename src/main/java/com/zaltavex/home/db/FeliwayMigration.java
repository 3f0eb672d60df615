/*
 * Realm schema migration that adds a long filter_expiration field to FeederRealm when a database
 * at version 0 is upgraded.
 */
package com.zaltavex.home.db;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class FeliwayMigration implements RealmMigration {
    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // Only a version-0 database gets the new field; any other old version passes through with
        // no schema change.
        if (oldVersion == 0) {
            schema.get("FeederRealm")
                    .addField("filter_expiration", long.class);
        }
    }

    /**
     * Equality is by type alone, so any two instances compare equal and share one hash code.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof FeliwayMigration;
    }

    @Override
    public int hashCode() {
        return FeliwayMigration.class.hashCode();
    }
}
