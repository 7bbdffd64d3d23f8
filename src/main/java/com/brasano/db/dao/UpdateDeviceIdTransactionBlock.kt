/*
 * Writes deviceId onto the ProjectEntity whose id matches projectId, running inside the caller's
 * Realm transaction.
 */
package com.brasano.db.dao

import com.brasano.db.entity.Entity
import com.brasano.db.entity.ProjectEntity

import io.realm.Realm

internal class UpdateDeviceIdTransactionBlock(private val projectId: String, private val deviceId: String) : (Realm) -> Unit {
    override fun invoke(realm: Realm) {
        realm
            .where(ProjectEntity::class.java)
            .equalTo(Entity.id, projectId)
            .findFirst()
            ?.let {
                it.deviceId = deviceId
            }
    }
}
