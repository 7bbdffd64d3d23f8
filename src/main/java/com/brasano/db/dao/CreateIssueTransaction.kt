/*
 * Writes one issue to the default Realm inside a suspending write transaction.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

suspend fun createIssueTransaction(issue: Issue) {
    // use closes the instance once the transaction has ended.
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { transactionRealm -> insertIssue(transactionRealm, issue) }
    }
}
