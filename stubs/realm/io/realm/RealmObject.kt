// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. Base class
// of the typed objects; an object is managed once a Realm keeps it, and invalid once deleted.
package io.realm

abstract class RealmObject : RealmModel {
    internal var realmStore: RealmStore? = null
    internal var realmDeleted = false

    /** Deletes this managed object, taking it out of every list and link. */
    fun deleteFromRealm() {
        val store = checkNotNull(realmStore) { "This object is not managed by a Realm." }
        store.deleteObjects(listOf(this))
    }

    /** Unmanaged objects are valid; managed ones until they are deleted. */
    fun isValid(): Boolean = !realmDeleted
}
