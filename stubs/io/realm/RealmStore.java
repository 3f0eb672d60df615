/*
 * Stand-in for Realm Java (the storage behind io.realm.Realm): an in-memory store holding the
 * model objects themselves, one list per model class in insertion order. A found object is the
 * stored one, so setting its fields changes the store, as with a managed Realm object.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

final class RealmStore {

    final RealmSchema schema = new RealmSchema();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private long schemaVersion = -1;
    private boolean inTransaction;

    /**
     * The first open sets the schema version; a later open with a higher version runs that
     * configuration's migration.
     */
    synchronized void open(RealmConfiguration configuration) {
        if (schemaVersion < 0) {
            schemaVersion = configuration.schemaVersion;
        } else if (configuration.schemaVersion > schemaVersion) {
            configuration.migration.migrate(new DynamicRealm(this), schemaVersion, configuration.schemaVersion);
            schemaVersion = configuration.schemaVersion;
        }
    }

    synchronized void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    synchronized void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changes cannot be committed outside a write transaction");
        }
        // Objects were changed in place as each call ran, so commit only clears the flag; in
        // Realm, changes become visible to other threads only at commit.
        inTransaction = false;
    }

    synchronized <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        Field primaryKey = primaryKeyField(clazz);
        List<RealmObject> table = table(clazz);
        for (RealmObject row : table) {
            if (Objects.equals(read(primaryKey, row), primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue
                        + " in " + clazz.getSimpleName());
            }
        }
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
            primaryKey.set(object, primaryKeyValue);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getSimpleName(), e);
        }
        // Nothing checks later field writes on this object, unlike Realm, which throws when a
        // managed object is modified outside a write transaction.
        object.realmStore = this;
        table.add(object);
        return object;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> find(Class<E> clazz, List<Predicate<RealmObject>> conditions) {
        List<E> found = new ArrayList<>();
        for (RealmObject row : table(clazz)) {
            boolean matches = true;
            for (Predicate<RealmObject> condition : conditions) {
                if (!condition.test(row)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                found.add((E) row);
            }
        }
        return found;
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        List<RealmObject> table = table(object.getClass());
        // An object no longer in its table is passed over silently, whereas Realm throws when
        // deleting an object that was already deleted.
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                return;
            }
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /**
     * The Java field of that name, declared by the model class or a superclass below RealmObject.
     */
    static Field field(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, RealmObject object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }
}
