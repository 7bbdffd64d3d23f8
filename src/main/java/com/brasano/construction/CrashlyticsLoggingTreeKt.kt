@file:JvmName("CrashlyticsLoggingTreeKt")

package com.brasano.construction

import android.util.Log

/**
 * Min Log Level
 */
internal const val MIN_LOGLEVEL = Log.VERBOSE

/**
 * A priority outside the map is written as its number, so 9 becomes "9".
 */
internal fun getShortName(priority: Int) = shortNames[priority] ?: priority.toString()

private val shortNames = mapOf(
        Log.VERBOSE to "V",
        Log.DEBUG to "D",
        Log.INFO to "I",
        Log.WARN to "W",
        Log.ERROR to "E",
        Log.ASSERT to "A"
)
