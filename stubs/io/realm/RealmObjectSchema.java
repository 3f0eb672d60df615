/*
 * Stand-in for Realm Java (io.realm.RealmObjectSchema): the fields a migration added to one class
 * of the in-memory store, by stored field name. The rows are plain Java objects, so the field
 * itself comes from the model class.
 */
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final Map<String, Class<?>> addedFields = new LinkedHashMap<>();

    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        addedFields.put(fieldName, fieldType);
        return this;
    }
}
