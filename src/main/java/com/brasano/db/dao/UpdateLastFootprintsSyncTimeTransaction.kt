/*
 * Records when footprints were last synced for one project by setting a date field on its Realm
 * record inside a suspending write transaction.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import java.util.Date

@Suppress("FunctionName")
suspend fun UpdateLastFootprintsSyncTimeTransaction(projectId: String, time: Long) {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { dbRealm ->
            dbRealm.where(ProjectEntity::class.java)
                    .equalTo(Entity.id, projectId)
                    .findFirst()?.apply {
                        // Date(time) reads time as milliseconds since the epoch.
                        lastFootprintSyncTime = Date(time)
                    }
        }
    }
}
