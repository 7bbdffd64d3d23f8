/*
 * Deletes the issue entity with a given id inside a suspending Realm write transaction.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

suspend fun deleteIssueTransaction(id: String) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { transactionRealm ->
            val entity = transactionRealm.where(IssueEntity::class.java).equalTo(Entity.id, id).findFirst()
            // An unknown id finds nothing, so the transaction commits without changes.
            entity?.deleteFromRealm()
        }
    }
}
