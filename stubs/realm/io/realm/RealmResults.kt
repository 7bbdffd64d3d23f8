// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. The results
// of a query: a snapshot, safe to change or delete from while iterating, that remembers its query.
package io.realm

class RealmResults<E> internal constructor(internal val query: RealmQuery<E>, private val items: List<E>) : AbstractList<E>() {
    override val size get() = items.size
    override fun get(index: Int) = items[index]

    fun deleteAllFromRealm(): Boolean {
        query.source.delete(items)
        return items.isNotEmpty()
    }
}
