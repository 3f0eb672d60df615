/*
 * Stand-in for Realm Java (io.realm.annotations.RealmField): the stored (internal) name of a
 * field. Typed queries name the Java field, so the in-memory store does not read it.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RealmField {
    String value();
}
