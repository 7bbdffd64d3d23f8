// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. A list field
// of a typed object; readers on other threads iterate a snapshot while a transaction changes it.
package io.realm

class RealmList<E> : java.util.concurrent.CopyOnWriteArrayList<E>() {
    /** Deletes every object of the list from its Realm; the list is then empty. */
    fun deleteAllFromRealm() {
        val objects = filterIsInstance<RealmObject>()
        objects.firstOrNull()?.realmStore?.deleteObjects(objects)
        clear()
    }
}
