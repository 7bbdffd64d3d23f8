/*
 * Inside the caller's transaction, deletes every ElementCreator ProjectInfoEntity, then writes
 * each given info.
 */
package com.brasano.db.dao

import com.brasano.core.model.project.ProjectInfo
import com.brasano.db.entity.ModuleEntity
import com.brasano.db.entity.ProjectInfoEntity
import com.brasano.db.mapper.toEntity

import io.realm.Realm

internal class UpdateElementCreatorTransactionBlock(private val projectInfos: List<ProjectInfo>) : (Realm) -> Unit {
    override fun invoke(realm: Realm) {
        // Deleting first removes entries missing from the new list, and an empty list leaves this
        // module with none.
        realm
            .where(ProjectInfoEntity::class.java)
            .equalTo("moduleStr", ModuleEntity.ElementCreator.name)
            .findAll()
            .deleteAllFromRealm()

        projectInfos.forEach {
            realm.insertOrUpdate(it.toEntity())
        }
    }
}
