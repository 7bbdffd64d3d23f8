/*
 * Sets the stored entity of each given issue to Unchanged, all in one awaited Realm write
 * transaction on the default instance, which use closes afterwards.
 */
package com.brasano.sync

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.Issue
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlin.io.use

suspend fun markAsSentRealmTransaction(issues: List<Issue>) =
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { realm ->
            issues.forEach { issue ->
                val entity =
                    realm.where(IssueEntity::class.java).equalTo(Entity.id, issue.id).findFirst() ?: return@forEach
                entity.syncState = SyncState.Unchanged
            }
        }
    }
