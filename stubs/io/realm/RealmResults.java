/*
 * Stand-in for Realm Java (io.realm.RealmResults): the objects a query found, in store order
 * until sorted.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(RealmStore store, Class<E> clazz, List<E> rows) {
        this.store = store;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /**
     * A new results list ordered by the field; nulls come before any value in ascending order,
     * and objects with equal values keep their order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        final Field field = RealmStore.field(clazz, fieldName);
        Comparator<E> comparator = (a, b) -> {
            Comparable valueA = (Comparable) RealmStore.read(field, a);
            Comparable valueB = (Comparable) RealmStore.read(field, b);
            if (valueA == null || valueB == null) {
                return valueA == valueB ? 0 : (valueA == null ? -1 : 1);
            }
            return valueA.compareTo(valueB);
        };
        List<E> sorted = new ArrayList<>(rows);
        sorted.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return new RealmResults<>(store, clazz, sorted);
    }

    public void deleteAllFromRealm() {
        for (E row : rows) {
            row.deleteFromRealm();
        }
        rows.clear();
    }
}
