/*
 * Holds one element of a project plan with its floor, building part, group and sync state, and
 * derives a Type from the isRoom flag and typeStr.
 */
package com.brasano.core.model.project

import com.brasano.core.model.SyncState

data class BuildingElement(
    val id: String,
    val parentId: String?,
    val projectId: String,
    val buildingPartId: String,
    val buildingPartDescription: String,
    val description: String?,
    val numberInternal: String,
    val floorId: String,
    val floorDescription: String,
    val isRoom: Boolean,
    val typeStr: String,
    val geometry: String,
    val groupId: String?,
    val groupNumber: String?,
    val zIndex: Int,
    val syncState: SyncState,
) {
    enum class Type {
        CeilingBreak,
        Door,
        MonitoringPoint,
        Room,
        WallBreak,
        ;

        fun code(): String = when (this) {
            CeilingBreak -> "3"
            Door -> "6"
            MonitoringPoint -> "70"
            Room -> "29"
            WallBreak -> "8"
        }
    }

    /**
     * Computed once at construction, and isRoom wins, so a room with typeStr "6" is still Room.
     * Any typeStr matching none of the checked codes becomes MonitoringPoint, including "29" when
     * isRoom is false.
     */
    val type: Type = when {
        isRoom -> Type.Room
        typeStr == Type.CeilingBreak.code() -> Type.CeilingBreak
        typeStr == Type.Door.code() -> Type.Door
        typeStr == Type.WallBreak.code() -> Type.WallBreak
        else -> Type.MonitoringPoint
    }
}
