/*
 * Replaces locally created building elements with the elements the backend returned, all within
 * one awaited Realm write transaction. Each returned element is saved under its backend id and
 * added to the project. Issues that pointed at the old local id are relinked to it, and the old
 * local entity is then deleted. The project must already be stored, because its lookup uses a
 * non-null assertion and throws otherwise.
 */
package com.brasano.sync

import com.brasano.backendapi.dto.shared.ElementsCreationResultDto
import com.brasano.core.model.SyncState
import com.brasano.core.model.project.BuildingElement
import com.brasano.db.entity.BuildingElementEntity
import com.brasano.db.entity.Entity
import com.brasano.db.entity.IssueEntity
import com.brasano.db.entity.ProjectEntity
import com.brasano.db.mapper.toEntity
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait
import kotlin.io.use

suspend fun mergeElementsLocallyRealmTransaction(
    projectId: String,
    backendElements: List<ElementsCreationResultDto?>,
    localElements: List<BuildingElement>
) = Realm.getDefaultInstance().use { realm ->
    realm.executeTransactionAwait { realm ->
        val project = realm.where(ProjectEntity::class.java).equalTo(Entity.id, projectId).findFirst()!!

        // zip pairs results with local elements by position and stops at the shorter list, so both
        // lists must be in the same order.
        backendElements.zip(localElements){ backendElement, localElement ->
            val syncedElement = backendElement ?: return@zip
            val syncedElementEntity = realm.copyToRealmOrUpdate(
                localElement.copy(
                    id = syncedElement.beid,
                    syncState = SyncState.Unchanged
                ).toEntity()
            )

            project.buildingElements.add(syncedElementEntity)

            // Issues are matched by the old local id, and the id, type and link all move to the
            // saved entity.
            realm.where(IssueEntity::class.java).equalTo("buildingElementId", localElement.id).findAll()
                .forEach {
                    it.buildingElementId = syncedElementEntity.id
                    it.buildingElementType = syncedElementEntity.type
                    it.buildingElement = syncedElementEntity
                }

            val unsyncedElementEntity = realm.where(BuildingElementEntity::class.java)
                .equalTo(Entity.id, localElement.id).findFirst() ?: return@zip
            // Removing the entity from the project list first keeps the list from holding the
            // entity that is about to be deleted.
            project.buildingElements.remove(unsyncedElementEntity)
            unsyncedElementEntity.deleteFromRealm()
        }
    }
}
