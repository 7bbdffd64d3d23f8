/*
 * Marks one issue as released in the default Realm, inside a suspending write transaction that
 * runs on the IO dispatcher. The issue is looked up by id; if none matches, nothing is written.
 * Along with the new state, it records when the state changed and updates the issue's sync flag.
 */
package com.brasano.db.dao

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.IssueState
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDateTime
import timber.log.Timber

internal suspend fun markAsReleasedTransaction(id: String) = withContext(Dispatchers.IO) {
    // use closes the Realm once the transaction ends or fails.
    Realm.getDefaultInstance().use {
        it.executeTransactionAwait { realm ->
            realm.where(IssueEntity::class.java)
                .equalTo(Entity.id, id)
                .findFirst()
                ?.apply {
                    Timber.v("IssueDao.markAsReleased: Executing transaction...")
                    state = IssueState.Released
                    stateChangeDate = LocalDateTime.now()
                    // Locally created issues stay "created" until they are synced
                    syncState = when (syncState) {
                        SyncState.Created -> SyncState.Created
                        SyncState.Updated -> SyncState.Updated
                        // Example: an Unchanged issue becomes Updated.
                        SyncState.Unchanged -> SyncState.Updated
                    }
                }
        }
    }
}
