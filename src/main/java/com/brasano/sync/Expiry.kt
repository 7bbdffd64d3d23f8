/*
 * Holds fixed cache lifetimes as kotlin.time durations, one for each kind of synced data.
 */
package com.brasano.sync

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

internal object Expiry {
    /**
     * A full day, the longest lifetime listed.
     */
    val project: Duration = 1.days
    val issues: Duration = 2.hours
    val footprints: Duration = 2.hours
    /**
     * Five minutes, the shortest lifetime listed.
     */
    val projectInfo: Duration = 5.minutes
    val companies: Duration = 4.hours
    val myCompanies: Duration = 4.hours
    val hotelData: Duration = 10.minutes
}
