@file:JvmName("MigrationKt")

package com.brasano.db.migration

/**
 * Pads single digits to two, so 7 becomes "07" and 12 stays "12".
 */
internal fun Long.padZero() = toString().padStart(2, '0')
