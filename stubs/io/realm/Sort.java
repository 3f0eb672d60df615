/*
 * Stand-in for Realm Java (io.realm.Sort): the order RealmResults.sort applies.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
