/*
 * Maps an issue onto a Realm object that stores its enums and dates as strings and exposes them
 * through typed properties that convert on each read and write. The primary key id is built from
 * the type name and the backend id. The setters of backendId and typeStr rebuild the id whenever
 * either one changes. The init block runs after the property initializers and fills in the id and
 * both date strings.
 */
package com.brasano.db.entity

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Both date properties use this formatter, so the strings their setters write parse back in their
 * getters.
 */
private val dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME

open class IssueEntity(
    backendId: String = "",
    type: IssueType = IssueType.Defect,

    buildingElementId: String = "",
    buildingElement: BuildingElementEntity? = null,
    buildingElementType: String? = null,
    number: String = "",
    roomNumInternal: String = "",
    creatorId: String? = "",
    creatorFirstName: String? = "",
    creatorLastName: String? = "",

    priority: IssuePriority = IssuePriority.Unrated,
    state: IssueState = IssueState.Open,
    creationDate: LocalDateTime = LocalDateTime.now(),
    stateChangeDate: LocalDateTime? = null,

    description: String? = null,
    comment: String? = null,
    coords: String? = null,
    assignedCompany: CompanyEntity? = null,
    inventoryCategory: InventoryCategoryEntity? = null,

    syncState: SyncState = SyncState.Unchanged
) : RealmObject(), Entity {

    @Index
    var buildingElementId: String = buildingElementId

    var buildingElement: BuildingElementEntity? = buildingElement

    var buildingElementType: String? = buildingElementType

    var number: String = number

    var roomNumInternal: String = roomNumInternal

    var creatorId: String? = creatorId

    var creatorFirstName: String? = creatorFirstName

    var creatorLastName: String? = creatorLastName

    var description: String? = description

    var comment: String? = comment

    var coords: String? = coords

    var assignedCompany: CompanyEntity? = assignedCompany

    var inventoryCategory: InventoryCategoryEntity? = inventoryCategory

    /**
     * Callers don't set this directly; updateId replaces the empty default in init and on each
     * change of type or backend id.
     */
    @PrimaryKey
    override var id: String = ""

    // The id is derived from the type and the backend id
    var backendId: String = backendId
        set(value) {
            field = value
            // Runs after the assignment, so the rebuilt id carries the new backend id.
            updateId(typeStr = type.name, backendId = field)
        }

    @Index
    var typeStr: String = type.name
        set(value) {
            field = value
            // type.name reads back the typeStr just assigned, so the id uses the new value; a name
            // that matches no constant makes that read throw.
            updateId(typeStr = type.name, backendId = backendId)
        }

    /**
     * Has no backing field, so only typeStr is stored. The getter scans the constants and throws
     * NoSuchElementException if none matches. Setting this goes through the typeStr setter, so it
     * also rebuilds the id.
     */
    var type: IssueType
        get() = IssueType.values().first { it.name == typeStr }
        set(value) {
            typeStr = value.name
        }

    var priorityStr: String = priority.name

    var priority: IssuePriority
        get() = IssuePriority.values().first { it.name == priorityStr }
        set(value) {
            priorityStr = value.name
        }

    var stateStr: String = state.name

    var state: IssueState
        get() = IssueState.values().first { it.name == stateStr }
        set(value) {
            stateStr = value.name
        }

    var stateChangeDateStr: String? = null

    var stateChangeDate: LocalDateTime?
        get() = stateChangeDateStr?.let { LocalDateTime.parse(it, dateTimeFormatter) }
        set(value) {
            stateChangeDateStr = value?.let { dateTimeFormatter.format(it) }
        }

    var creationDateStr: String = ""

    /**
     * Parsing the empty default of creationDateStr would throw, so init assigns this property
     * before any read.
     */
    var creationDate: LocalDateTime
        get() = LocalDateTime.parse(creationDateStr, dateTimeFormatter)
        set(value) {
            creationDateStr = dateTimeFormatter.format(value)
        }

    @Index
    var syncStateStr: String = syncState.name

    var syncState: SyncState
        get() = SyncState.values().first { it.name == syncStateStr }
        set(value) {
            syncStateStr = value.name
        }

    private fun updateId(typeStr: String = this.typeStr, backendId: String = this.backendId) {
        // For type Defect and backend id 42, this gives Defect_42.
        id = "${typeStr}_${backendId}"
    }

    init {
        // Here type and backendId are the constructor parameters; without this call the id would
        // stay empty.
        updateId(typeStr = type.name, backendId = backendId)
        this.creationDate = creationDate
        this.stateChangeDate = stateChangeDate
    }
}
