/*
 * Stand-in for Realm Java (io.realm.DynamicRealm): the view of the in-memory store handed to a
 * RealmMigration, giving access to its schema.
 */
package io.realm;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
