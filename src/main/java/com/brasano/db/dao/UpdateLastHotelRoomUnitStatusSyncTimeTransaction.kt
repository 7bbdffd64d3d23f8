/*
 * Saves the last sync time of hotel room unit statuses on the project with the given id, and
 * leaves the database unchanged if no project has that id.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import java.util.Date

@Suppress("FunctionName")
suspend fun UpdateLastHotelRoomUnitStatusSyncTimeTransaction(projectId: String, time: Long) {
    // use closes the Realm instance after the transaction, even when it throws.
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAwait { dbRealm ->
            dbRealm.where(ProjectEntity::class.java)
                    .equalTo(Entity.id, projectId)
                    .findFirst()?.apply {
                        lastHotelRoomUnitStatusSyncTime = Date(time)
                    }
        }
    }
}
