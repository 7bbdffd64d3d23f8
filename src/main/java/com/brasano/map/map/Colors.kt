/*
 * Picks map colours for building elements. fillColor prefers housekeeping data, then the room unit
 * status, then a default chosen by app flavor and element type, while borderColor depends only on
 * a task's cleaning status and info.
 */
package com.brasano.map.map

import com.brasano.core.model.AppFlavor
import com.brasano.core.model.hotel.HousekeepingTask
import com.brasano.core.model.project.BuildingElement
import com.brasano.core.model.project.CleaningStatus
import com.brasano.core.model.project.HotelRoomStatus
import com.brasano.core.model.project.HotelRoomUnitStatus
import com.brasano.util.u

private const val rootRoomType = "72"
private val roomColorPrimary = 0x600000FF.u
private val roomColorSecondary = 0x609090FF.u
private val rootRoomColor = 0x100000FF.u
private val secondaryRoomTypes: Set<String> = setOf("27", "28", "31", "36", "53")

/**
 * Border colour for a room's housekeeping task, or null when no border is drawn.
 */
internal fun HousekeepingTask.borderColor(): Int? {
    return when (cleaningStatus) {
        CleaningStatus.NotCleaned,
        CleaningStatus.Accepted,
        is CleaningStatus.Cleaned ->
            // only tasks that carry extra info get a border
            if (info == null) null else 0xFFFFA726.u
        // Do-not-disturb tasks get this border whether or not they carry info.
        CleaningStatus.DoNotDisturb -> 0xFFC62828.u
    }
}

/**
 * When housekeepingTasks is non-null, the unit-status fallback below is never reached: an element
 * without a task, or with a task but no unit status, gets 0x90DDDDDD.u.
 */
fun fillColor(
    flavor: AppFlavor,
    element: BuildingElement,
    housekeepingTasks: Map<String, HousekeepingTask>?,
    hotelRoomUnitStatus: Map<String, HotelRoomUnitStatus>?,
): Int =
    housekeepingTasks?.run {
        get(element.groupId)?.run {
            // A cleaned task overrides any unit status, so a cleaned checked-out room shows this
            // colour rather than the CheckedOut one.
            if (cleaningStatus is CleaningStatus.Cleaned) 0x9076FF03.u
            else hotelRoomUnitStatus?.get(element.groupId)?.status?.color()
        } ?: 0x90DDDDDD.u
    } ?: hotelRoomUnitStatus?.get(element.groupId)?.status?.color() ?: when (flavor) {
        // For example, a Hotel element with no groupNumber and typeStr "27" gets 0x90EEEEEE.u.
        AppFlavor.Hotel -> when {
            element.groupNumber != null -> 0x90CBE7B2.u
            element.typeStr in secondaryRoomTypes -> 0x90EEEEEE.u
            else -> 0x90DDDDDD.u
        }
        else -> element.run {
            when {
                typeStr in secondaryRoomTypes -> roomColorSecondary
                typeStr == rootRoomType -> rootRoomColor
                else -> roomColorPrimary
            }
        }
    }

private fun HotelRoomStatus.color() = when (this) {
    HotelRoomStatus.Free -> 0x90CBE7B2.u
    HotelRoomStatus.CheckedOut -> 0x90F5F5DE.u
    HotelRoomStatus.Stayover -> 0x904F5EF8.u
    HotelRoomStatus.Beach -> 0x90A7B0FC.u
    HotelRoomStatus.Blocked -> 0x90F1776D.u
    HotelRoomStatus.Departure -> 0x90F39DFB.u
}
