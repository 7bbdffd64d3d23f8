/*
 * Reads the building elements of one project whose sync state is Created and returns them as
 * models for upload. Their sync state is left unchanged.
 */
package com.brasano.sync

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.mapper.toModel
import com.brasano.db.realm.suspendingFindAll
import io.realm.Realm
import io.realm.kotlin.where

suspend fun syncElementsToBackend(projectId: String): List<BuildingElement> {
        return Realm.getDefaultInstance().use { realm ->
            // locally created elements of the project that still have to be uploaded
            realm
                .where<BuildingElementEntity>()
                .equalTo(BuildingElementEntity::syncStateStr.name, SyncState.Created.name)
                .equalTo(BuildingElementEntity::projectId.name, projectId)
                .suspendingFindAll()
                .map {
                    // Mapping happens inside use, before the Realm instance is closed, because
                    // managed entities cannot be read after closing.
                    it.toModel()
                }
        }
    }
