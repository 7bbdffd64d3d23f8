/*
 * Stores, inside an awaited Realm transaction, when the user companies of one project were last
 * synced.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import java.util.Date

suspend fun updateUserCompaniesSyncTimeTransaction(projectId: String, time: Long) = Realm.getDefaultInstance().use { realm ->
    realm.executeTransactionAwait {
        // Does nothing if no project has that id. The time is read as epoch milliseconds.
        it.where(ProjectEntity::class.java).equalTo(Entity.id, projectId).findFirst()?.lastUserCompaniesSyncTime = Date(time)
    }
}
