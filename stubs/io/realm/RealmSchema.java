/*
 * Stand-in for Realm Java (io.realm.RealmSchema): the classes of the in-memory store by their
 * stored class name (the simple class name of the model).
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        RealmObjectSchema objectSchema = classes.get(className);
        if (objectSchema == null) {
            objectSchema = new RealmObjectSchema();
            classes.put(className, objectSchema);
        }
        return objectSchema;
    }
}
