/*
 * Realm record of a building element within a project, keyed by id, with indexed project, parent,
 * building part, floor and sync-state columns for lookups. Constructor arguments only seed the
 * mutable fields.
 */
package com.brasano.db.entity

import com.brasano.core.model.SyncState
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class BuildingElementEntity(
    id: String = "",
    projectId: String = "",
    parentId: String? = null,
    buildingPartId: String = "",
    buildingPartDescription: String = "",
    description: String? = null,
    numberInternal: String = "",
    floorId: String = "",
    floorDescription: String = "",
    isRoom: Boolean = true,
    type: String = "",
    geometry: String = "",
    groupId: String? = null,
    groupNumber: String? = null,
    zIndex: Int = 0,
    syncState: SyncState = SyncState.Unchanged
): RealmObject(), Entity {
    @PrimaryKey
    override var id: String = id
    @Index
    var projectId: String = projectId
    @Index
    var parentId: String? = parentId
    @Index
    var buildingPartId: String = buildingPartId
    var buildingPartDescription: String = buildingPartDescription
    var description: String? = description
    var numberInternal: String = numberInternal
    @Index
    var floorId: String = floorId
    var floorDescription: String = floorDescription
    var isRoom: Boolean = isRoom
    var type: String = type
    var geometry: String = geometry
    var groupId: String? = groupId
    var groupNumber: String? = groupNumber
    var zIndex: Int = zIndex
    /**
     * Stored form of syncState: the enum constant's name string, indexed like the other lookup
     * columns.
     */
    @Index
    var syncStateStr: String = syncState.name
    /**
     * Has no backing field, so only syncStateStr is stored. Reads look up the constant by name,
     * and first throws NoSuchElementException if the stored string matches none.
     */
    var syncState: SyncState
        get() = SyncState.values().first { it.name == syncStateStr }
        set(value) {
            syncStateStr = value.name
        }
}
