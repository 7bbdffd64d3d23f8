package com.brasano.construction

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsLoggingTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, throwable: Throwable?) {
        if (priority >= MIN_LOGLEVEL) {
            // Produces lines like "W/Sync: text", or "W: text" when the tag is null. The throwable
            // is not forwarded.
            FirebaseCrashlytics.getInstance().log(
                    "${getShortName(priority)}${tag?.let { "/$tag" } ?: ""}: $message")
        }
    }
}
