/*
 * Wraps access to the default Realm instance so each call opens it, runs a block and closes it,
 * either on the main dispatcher or on the caller's thread. Query helpers turn asynchronous finds
 * into flows and take their first emission for one-shot suspending lookups.
 */
package com.brasano.db.realm

import com.brasano.util.flow.lazyFlow
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.isValid
import io.realm.kotlin.toFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.io.use

/**
 * Switches to the main dispatcher before opening the instance, so the block runs there and the
 * instance is closed by use once the block returns or throws.
 */
internal suspend inline fun <T> realm(crossinline block: suspend (Realm) -> T): T {
    return withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { block(it) }
    }
}

/**
 * Runs on whatever thread calls it, with no dispatcher switch.
 */
internal inline fun <T> realmSync(block: (Realm) -> T): T {
    return Realm.getDefaultInstance().use { block(it) }
}

internal inline fun realmTransactionSync(crossinline block: (Realm) -> Unit) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { block(realm) }
    }
}

/**
 * Suspends until the asynchronous query flow emits once, then returns that list.
 */
internal suspend fun <T : RealmModel> RealmQuery<T>.suspendingFindAll(): List<T> {
    return findAllAsFlow().first()
}

internal suspend fun <T : RealmModel> RealmQuery<T>.suspendingFindFirst(): T? {
    return findFirstAsFlow().first()
}

internal fun <T : RealmModel> RealmQuery<T>.findAllAsFlow(): Flow<List<T>> {
    return lazyFlow { findAllAsync().toFlow() }
}

/**
 * Each emission passes through toNullableFlow, so collectors receive null rather than an invalid
 * object.
 */
internal fun <T : RealmModel> RealmQuery<T>.findFirstAsFlow(): Flow<T?> {
    return lazyFlow { findFirstAsync().toNullableFlow() }
}

private fun <T : RealmModel> T.toNullableFlow(): Flow<T?> {
    return toFlow().mapInvalidToNull()
}

// Emits null in place of missing or no longer valid objects.
private fun <T : RealmModel> Flow<T?>.mapInvalidToNull(): Flow<T?> {
    return map { if (it != null && it.isValid()) it else null }
}

/**
 * executeTransactionAwait suspends until the transaction ends, and only then does use close the
 * instance.
 */
internal suspend inline fun realmTransaction(crossinline block: (Realm) -> Unit) {
    withContext(Dispatchers.Main) {
        Realm.getDefaultInstance().use { it.executeTransactionAwait { block(it) } }
    }
}
