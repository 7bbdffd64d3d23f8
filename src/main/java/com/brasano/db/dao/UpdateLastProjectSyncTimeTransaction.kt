/*
 * Sets the last project sync time on a stored project, suspending the caller until the Realm write
 * transaction finishes.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import java.util.Date

@Suppress("FunctionName")
suspend fun UpdateLastProjectSyncTimeTransaction(projectId: String, time: Long) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { dbRealm ->
            dbRealm.where(ProjectEntity::class.java)
                    .equalTo(Entity.id, projectId)
                    .findFirst()?.apply {
                        // Only the first matching project is changed, and no match means no write.
                        lastProjectSyncTime = Date(time)
                    }
        }
    }
}
