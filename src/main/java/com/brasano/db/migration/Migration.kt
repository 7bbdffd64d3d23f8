/*
 * Holds one schema step as a callable, with version bounds checked when it is built.
 */
package com.brasano.db.migration

import io.realm.DynamicRealm

class Migration(val fromVersion: Long, val toVersion: Long, private val fn: (DynamicRealm) -> Unit) {
    init {
        require(fromVersion > 0)
        require(fromVersion < toVersion)
    }

    operator fun invoke(realm: DynamicRealm) = fn(realm)

    override fun toString() = "(${fromVersion.padZero()} -> ${toVersion.padZero()})"
}

/**
 * Gives two-digit labels, so 3 prints as 03 and 12 is unchanged.
 */
internal fun Long.padZero() = toString().padStart(2, '0')
