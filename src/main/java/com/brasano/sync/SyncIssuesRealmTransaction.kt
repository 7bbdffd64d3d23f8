package com.brasano.sync

import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlin.io.use

// Runs the given transaction on the default Realm and closes the Realm afterwards.
internal suspend fun syncIssuesRealmTransaction(transaction: (Realm) -> Unit) {
    // use closes the Realm even when the transaction throws.
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait(transaction = transaction)
    }
}
