@file:JvmName("HousekeepingTaskEntityKt")

package com.brasano.db.entity.hotel

import org.threeten.bp.format.DateTimeFormatter

/**
 * No zone or offset is written, so stored times are local wall-clock values.
 */
internal val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
