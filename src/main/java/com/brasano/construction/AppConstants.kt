/*
 * Per-flavour app keys and server base URLs; appConfiguration chooses a key by flavour and
 * defaults to LIVE.
 */
package com.brasano.construction

object AppConstants {
    object AppKey {
        const val CONSTRUCTION = "YOUR_CONSTRUCTION_APP_KEY"
        const val HOTEL = "YOUR_HOTEL_APP_KEY"
    }

    object ServerUrl {
        const val LIVE = "https://api.backend.example/"
        const val TEST = "https://api.test.backend.example/"
    }
}
