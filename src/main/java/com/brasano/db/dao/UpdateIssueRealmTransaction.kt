/*
 * Runs UpdateIssueTransaction for one Issue on the default Realm, suspending until the transaction
 * finishes.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

internal suspend fun updateIssueRealmTransaction(issue: Issue) {
    // The use block closes the Realm instance afterwards, even when the transaction throws.
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait(
            transaction = UpdateIssueTransaction(
                issue = issue
            )
        )
    }
}
