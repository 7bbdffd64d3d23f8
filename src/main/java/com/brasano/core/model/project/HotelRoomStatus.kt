/*
 * Enumerates the occupancy states a hotel room unit can report.
 */
package com.brasano.core.model.project

enum class HotelRoomStatus {
    Free,
    Blocked,
    Stayover,
    Departure,
    CheckedOut,
    Beach
}
