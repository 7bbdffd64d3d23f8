/*
 * Reports a sync outcome; plus merges outcomes so that Failure outranks Synced, which outranks
 * UpToDate.
 */
package com.brasano.sync

enum class SyncResult {
    Synced,
    UpToDate,
    Failure;

    operator fun plus(other: SyncResult): SyncResult {
        return when {
            this == Failure || other == Failure -> Failure
            // For example, UpToDate + Synced gives Synced.
            this == Synced || other == Synced -> Synced
            else -> UpToDate
        }
    }
}
