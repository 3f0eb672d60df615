/*
 * Stand-in for Realm Java (io.realm.RealmQuery): conditions on the Java fields of one model class,
 * all of which a stored object must meet to be found.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Predicate<RealmObject>> conditions = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return where(fieldName, fieldValue -> !Objects.equals(fieldValue, value));
    }

    /**
     * A null string counts as empty.
     */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        // Only String fields work here; Realm's isNotEmpty also takes binary and list fields.
        return where(fieldName, fieldValue -> fieldValue != null && !((String) fieldValue).isEmpty());
    }

    /**
     * The list is a snapshot taken now; unlike Realm's live results, it does not change when
     * objects are later created or deleted.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, store.find(clazz, conditions));
    }

    public E findFirst() {
        List<E> found = store.find(clazz, conditions);
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        final Field field = RealmStore.field(clazz, fieldName);
        conditions.add(object -> test.test(RealmStore.read(field, object)));
        return this;
    }
}
