/*
 * Sets the stored companies sync time for one project inside an awaited Realm write transaction;
 * an unknown project id changes nothing.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import io.realm.kotlin.where
import java.util.Date
import kotlin.io.use

suspend fun updateCompaniesSyncTimeInRealm(projectId: String, time: Long) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { transactionRealm ->
            transactionRealm
                .where<ProjectEntity>()
                .equalTo(Entity.id, projectId)
                .findFirst()?.apply {
                    // The Long is read as epoch milliseconds by the Date constructor.
                    lastCompaniesSyncTime = Date(time)
                }
        }
    }
}
