/*
 * Stand-in for Realm Java (io.realm.Realm): an in-memory object store instead of Realm's native
 * database file. Realm.init with a new Application starts an empty store, so every app start (and
 * every test) begins clean; a Service of the same Application keeps the store.
 */
package io.realm;

import android.content.Context;

public class Realm {

    private static Context application;
    private static RealmStore currentStore;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != application || currentStore == null) {
            application = applicationContext;
            currentStore = new RealmStore();
            defaultConfiguration = null;
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (currentStore == null) {
            throw new IllegalStateException("Call Realm.init(Context) before opening a Realm");
        }
        currentStore.open(configuration);
        return new Realm(currentStore);
    }

    /** After close this instance is unusable; the store stays for the other instances. */
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        store.beginTransaction();
    }

    public void commitTransaction() {
        checkOpen();
        store.commitTransaction();
    }

    /**
     * Throws if an object of that class with this primary key value is already stored.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        return store.createObject(clazz, primaryKeyValue);
    }
}
