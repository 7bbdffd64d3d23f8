/*
 * Sets lastFootprintSyncTime on the ProjectEntity with the given id inside the caller's Realm
 * transaction. If no project matches, the block skips it.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity

import io.realm.Realm

import java.util.Date

internal class UpdateLastFootprintsSyncTimeTransactionBlock(private val projectId: String, private val time: Long) : (Realm) -> Unit {
    override fun invoke(realm: Realm) {
        realm
            .where(ProjectEntity::class.java)
            .equalTo(Entity.id, projectId)
            .findFirst()
            ?.let {
                // Date(Long) treats time as milliseconds since the epoch.
                it.lastFootprintSyncTime = Date(time)
            }
    }
}
