/*
 * Logs any value through Timber at debug level and returns it unchanged for chaining.
 */
package com.brasano.util

import timber.log.Timber

fun <T> T.debugLog(name: String? = null): T {
    // Skips building the message when no tree is planted.
    if (Timber.treeCount() > 0) {
        val namePrefix = name?.let { "$name: " } ?: ""
        Timber.d("$namePrefix$this")
    }
    return this
}
