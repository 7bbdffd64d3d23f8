/*
 * Forwards Timber log calls to Crashlytics as custom log lines, so they are attached to later
 * crash reports.
 */
package com.brasano.construction

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber
import android.util.Log

class CrashlyticsLoggingTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        // MIN_LOGLEVEL is VERBOSE, the lowest priority, so every call passes. The throwable is not
        // sent.
        if (priority >= MIN_LOGLEVEL) {
            FirebaseCrashlytics.getInstance().log(
                    "${getShortName(priority)}${tag?.let { "/$tag" } ?: ""}: $message")
        }
    }
}

/**
 * Min Log Level
 */
internal const val MIN_LOGLEVEL = Log.VERBOSE

/**
 * A priority outside the map falls back to its number, so 9 becomes "9".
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
