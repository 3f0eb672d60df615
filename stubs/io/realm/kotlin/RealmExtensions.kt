/*
 * Stand-in for Realm Java's Kotlin extensions (io.realm.kotlin): createObject<T>(primaryKeyValue)
 * for the in-memory store.
 */
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject

inline fun <reified T : RealmObject> Realm.createObject(primaryKeyValue: Any?): T {
    return this.createObject(T::class.java, primaryKeyValue)
}
