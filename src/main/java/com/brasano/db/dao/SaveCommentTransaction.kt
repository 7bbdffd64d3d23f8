/*
 * Stores a comment on one issue, found by id, in the default Realm through a suspending write
 * transaction on the IO dispatcher. A null comment is written as it is, so the field is cleared;
 * with no matching issue nothing changes. Unlike the state changes, it leaves the state change
 * date as it was.
 */
package com.brasano.db.dao

import com.brasano.core.model.SyncState
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCommentTransaction(id: String, comment: String?) =
    withContext(Dispatchers.IO) {
        Realm.getDefaultInstance().use {
            it.executeTransactionAwait { realm ->
                realm.where(IssueEntity::class.java)
                    .equalTo(Entity.id, id)
                    .findFirst()
                    ?.apply {
                        this.comment = comment
                        // Locally created issues stay "created" until they are synced
                        syncState = when (syncState) {
                            SyncState.Created -> SyncState.Created
                            SyncState.Updated -> SyncState.Updated
                            // Unchanged becomes Updated; the other two flags are kept.
                            SyncState.Unchanged -> SyncState.Updated
                        }
                    }
            }
        }
    }
