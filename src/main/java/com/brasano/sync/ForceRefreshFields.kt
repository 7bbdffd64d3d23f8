/*
 * Flags for which data groups a refresh must reload; a no-argument constructor call reloads only
 * hotel data.
 */
package com.brasano.sync

data class ForceRefreshFields(
    val project: Boolean = false,
    val companies: Boolean = false,
    val issues: Boolean = false,
    val footprints: Boolean = false,
    val hotelData: Boolean = true
) {
    companion object {
        /**
         * Unlike the constructor defaults, this sets every flag to true.
         */
        fun default() = ForceRefreshFields(true, true, true, true, true)
    }
}
