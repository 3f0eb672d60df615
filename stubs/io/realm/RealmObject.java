/*
 * Stand-in for Realm Java (io.realm.RealmObject): base class of the model classes. An object made
 * by Realm.createObject belongs to the in-memory store it was created in.
 */
package io.realm;

public abstract class RealmObject {

    RealmStore realmStore;

    public final void deleteFromRealm() {
        realmStore.delete(this);
    }
}
