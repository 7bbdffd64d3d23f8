// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. A list field
// of a typed object.
package io.realm

class RealmList<E> : ArrayList<E>() {
    /** Deletes every object of the list from its Realm; the list is then empty. */
    fun deleteAllFromRealm() {
        val objects = filterIsInstance<RealmObject>()
        objects.firstOrNull()?.realmStore?.deleteObjects(objects)
        clear()
    }
}
