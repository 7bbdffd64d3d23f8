// Part of the Realm stand-in (stubs/realm): Realm's native libraries do not run here. Realm's
// Kotlin extensions that the app calls.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = where(T::class.java)

suspend fun Realm.executeTransactionAwait(
    context: CoroutineContext = Dispatchers.IO,
    transaction: (Realm) -> Unit
) = withContext(context) { executeTransaction { transaction(it) } }

/** The results at once, then again after every commit that changed their objects or those they link to. */
fun <T : RealmModel> RealmResults<T>.toFlow(): Flow<RealmResults<T>> =
    query.source.store.changes.map { query.source.version() }.distinctUntilChanged().map { query.findAll() }

/**
 * The object at once, then again after every commit that changed its class's objects; for the placeholder of
 * findFirstAsync, the query's first result or, while there is none, the invalid placeholder.
 */
fun <T : RealmModel> T?.toFlow(): Flow<T?> {
    val obj = this as? RealmObject ?: return flowOf(this)
    val store = obj.realmStore ?: return flowOf(this)
    val query = store.read { store.asyncQueries[obj] }
    @Suppress("UNCHECKED_CAST")
    return store.changes.map { store.versionOf(obj.javaClass) }.distinctUntilChanged().map { (query?.findFirst() ?: obj) as T? }
}

fun RealmModel.isValid(): Boolean = (this as? RealmObject)?.isValid() ?: true
