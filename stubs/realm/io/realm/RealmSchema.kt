// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. The classes
// of a store, as migrations see them.
package io.realm

class RealmSchema internal constructor(private val store: RealmStore) {
    operator fun get(className: String): RealmObjectSchema? = store.rawTable(className)?.let { RealmObjectSchema(store, it) }

    fun create(className: String): RealmObjectSchema {
        require(store.rawTable(className) == null) { "Class already exists: $className" }
        return RealmObjectSchema(store, store.createRawTable(className))
    }
}
