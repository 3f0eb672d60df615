/*
 * Stand-in for Realm Java (io.realm.annotations.PrimaryKey): marks the field that createObject
 * fills with the primary key value and keeps unique.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
