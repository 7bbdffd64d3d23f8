/*
 * Writes the last quality issue sync time to the matching project record in one awaited Realm
 * transaction.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import java.util.Date

@Suppress("FunctionName")
suspend fun UpdateLastQualityIssuesSyncTimeTransaction(projectId: String, time: Long) {
    // The default Realm instance is closed by use once the write is done.
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { dbRealm ->
            dbRealm.where(ProjectEntity::class.java)
                    .equalTo(Entity.id, projectId)
                    .findFirst()?.apply {
                        lastQualityIssuesSyncTime = Date(time)
                    }
        }
    }
}
