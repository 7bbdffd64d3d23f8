/*
 * Persists a hotel room unit's status and status date as a Realm object keyed by project and unit.
 * The enum and the date live in string fields and are converted on every get and set. Setting
 * projectId or unitId rebuilds the primary key.
 */
package com.brasano.db.entity.hotel

import com.brasano.core.model.project.HotelRoomStatus
import com.brasano.db.entity.Entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

open class HotelRoomUnitStatusEntity(
    projectId: String = "",
    unitId: String = "",
    status: HotelRoomStatus = HotelRoomStatus.Free,
    statusDate: LocalDate = LocalDate.MIN
) : RealmObject(), Entity {
    @PrimaryKey
    override var id: String = ""

    var projectId: String = ""
        set(value) {
            field = value
            // Keeps id in step with both key fields; for example, projectId "p1" and unitId "u7"
            // give id "p1_u7".
            updateId()
        }

    var unitId: String = ""
        set(value) {
            field = value
            updateId()
        }

    /**
     * Holds the enum name. A stored name that matches no HotelRoomStatus reads back as Free
     * instead of failing.
     */
    var statusStr: String = ""
    var status: HotelRoomStatus
        get() = HotelRoomStatus.values().firstOrNull { it.name == statusStr } ?: HotelRoomStatus.Free
        set(value) {
            statusStr = value.name
        }

    /**
     * Holds the date in ISO yyyy-MM-dd form. statusDate parses it on every read.
     */
    var statusDateStr: String = ""
    var statusDate: LocalDate
        get() = LocalDate.parse(statusDateStr, DateTimeFormatter.ISO_LOCAL_DATE)
        set(value) {
            statusDateStr = DateTimeFormatter.ISO_LOCAL_DATE.format(value)
        }

    init {
        id = ""
        this.projectId = projectId
        this.unitId = unitId
        statusStr = status.name
        statusDateStr = ""
        updateId()
        // Assigned through the setter so that the date is formatted into statusDateStr.
        this.statusDate = statusDate
    }

    private fun updateId() {
        id = "${projectId}_$unitId"
    }
}
