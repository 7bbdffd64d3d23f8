/*
 * Persists a housekeeping task for one room group of a project as a Realm object keyed by project
 * and room group. The room status, cleaning status and sync state are stored as enum names. The
 * sanitized and ventilated times are stored as nullable ISO strings through the shared formatter.
 * Typed properties convert on every access, and changing either key field rebuilds the id.
 */
package com.brasano.db.entity.hotel

import com.brasano.core.model.SyncState
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.HotelRoomStatus
import com.brasano.db.entity.Entity

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

import org.threeten.bp.LocalDateTime

import timber.log.Timber
import org.threeten.bp.format.DateTimeFormatter

open class HousekeepingTaskEntity(
    projectId: String = "",
    roomGroupId: String = "",
    roomGroupNumber: String? = null,
    roomGroupStatus: HotelRoomStatus = HotelRoomStatus.Stayover,
    cleaningStatus: CleaningStatus = CleaningStatus.NotCleaned,
    info: String? = null,
    sanitizedTime: LocalDateTime? = null,
    ventilatedTime: LocalDateTime? = null,
    syncState: SyncState = SyncState.Unchanged,
) : RealmObject(), Entity {
    @PrimaryKey
    override var id = ""

    @Index
    var projectId = ""
        set(value) {
            field = value
            // Each key change rebuilds id, so the task stays keyed as projectId_roomGroupId, for
            // example "p1_g3".
            updateId()
        }

    @Index
    var roomGroupId = ""
        set(value) {
            field = value
            updateId()
        }

    var roomGroupNumber: String? = null

    var info: String? = null

    /**
     * A stored name that matches no HotelRoomStatus reads back as Free. The constructor default is
     * Stayover.
     */
    var roomGroupStatusStr: String = ""
    var roomGroupStatus: HotelRoomStatus
        get() = HotelRoomStatus.values().firstOrNull { it.name == roomGroupStatusStr } ?: HotelRoomStatus.Free
        set(value) {
            roomGroupStatusStr = value.name
        }

    /**
     * The getter uses valueOf, so a stored name that is not a CleaningStatus throws
     * IllegalArgumentException.
     */
    var cleaningStatusStr: String = ""
    var cleaningStatus: CleaningStatus
        get() = CleaningStatus.valueOf(cleaningStatusStr)
        set(value) {
            // Every write is logged at verbose level. The check skips building the message when no
            // tree is planted.
            if (Timber.treeCount() > 0) {
                Timber.v("Setting cleaningStatusStr to ${value.name}")
            }
            cleaningStatusStr = value.name
        }

    /**
     * Null means the time is unset and reads back as null. Otherwise the string is in ISO local
     * date-time form, with a T between date and time.
     */
    var sanitizedTimeStr: String? = null
    var sanitizedTime: LocalDateTime?
        get() = sanitizedTimeStr?.let { LocalDateTime.parse(it, dateTimeFormatter) }
        set(value) {
            sanitizedTimeStr = value?.let { dateTimeFormatter.format(it) }
        }

    var ventilatedTimeStr: String? = null
    var ventilatedTime: LocalDateTime?
        get() = ventilatedTimeStr?.let { LocalDateTime.parse(it, dateTimeFormatter) }
        set(value) {
            ventilatedTimeStr = value?.let { dateTimeFormatter.format(it) }
        }

    /**
     * Indexed for queries by sync state. The getter uses first, so a name that matches no
     * SyncState throws NoSuchElementException.
     */
    @Index
    var syncStateStr: String = ""
    var syncState: SyncState
        get() = SyncState.values().first { it.name == syncStateStr }
        set(value) {
            syncStateStr = value.name
        }

    init {
        this.roomGroupNumber = roomGroupNumber
        this.info = info
        id = ""
        this.projectId = projectId
        this.roomGroupId = roomGroupId
        roomGroupStatusStr = roomGroupStatus.name
        cleaningStatusStr = cleaningStatus.name
        syncStateStr = syncState.name
        // Passes the constructor arguments, which equal the values the key setters have just
        // stored.
        updateId(projectId, roomGroupId)
        // Assigned through the setters so that each time is formatted into its string field, and a
        // null stays null.
        this.sanitizedTime = sanitizedTime
        this.ventilatedTime = ventilatedTime
    }

    private fun updateId(projectId: String = this.projectId, roomGroupId: String = this.roomGroupId) {
        id = "${projectId}_$roomGroupId"
    }
}

/**
 * Shared by both time fields so that reads and writes use the same ISO local date-time format.
 */
internal val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
