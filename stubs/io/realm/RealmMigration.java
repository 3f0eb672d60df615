/*
 * Stand-in for Realm Java (io.realm.RealmMigration): run by Realm.getInstance when a store opened
 * at one schema version is opened with a configuration of a higher version.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
