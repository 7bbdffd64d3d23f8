/*
 * Shares one ThreeTenBP formatter for second-precision, 24-hour date-time text.
 */
package com.brasano.core.model.util

import org.threeten.bp.format.DateTimeFormatter

val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
