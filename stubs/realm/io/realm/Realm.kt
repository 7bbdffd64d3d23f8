// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. A handle on
// the store of the default configuration; closing it leaves the objects and flows taken from it
// usable.
package io.realm

import android.content.Context
import java.io.Closeable
import java.io.File

class Realm private constructor(private val store: RealmStore) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(TypedSource(store, clazz))

    fun executeTransaction(transaction: Transaction) = store.write { transaction.execute(this) }

    fun insertOrUpdate(obj: RealmModel) {
        store.upsert(obj)
    }

    fun insertOrUpdate(objects: Collection<RealmModel>) {
        store.checkInTransaction()
        val visiting = java.util.IdentityHashMap<RealmObject, RealmObject>()
        objects.forEach { store.upsert(it, visiting) }
    }

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E = store.upsert(obj)

    fun deleteAll() = store.deleteAll()

    override fun close() {}

    companion object {
        internal var filesDir: File? = null
        private var defaultConfiguration: RealmConfiguration? = null
        private var defaultStore: RealmStore? = null

        @JvmStatic
        fun init(context: Context) {
            filesDir = context.filesDir
        }

        /** A new configuration opens its store again from its file at the next getDefaultInstance. */
        @JvmStatic
        @Synchronized
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
            defaultStore = null
        }

        @JvmStatic
        @Synchronized
        fun getDefaultInstance(): Realm {
            val configuration = checkNotNull(defaultConfiguration) { "Call Realm.setDefaultConfiguration first." }
            return Realm(defaultStore ?: RealmStore(configuration).also { defaultStore = it })
        }
    }
}
