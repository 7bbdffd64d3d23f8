/*
 * Builds the AppConfiguration that App registers in Koin. System properties can change the flavour
 * and server URL, and both have defaults. The app key follows the flavour, and the version and
 * build values are fixed.
 */
package com.brasano.construction

import android.os.Build
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor

const val FLAVOR_SETTING = "brasano.flavor"
const val SERVER_URL_SETTING = "brasano.serverUrl"

@OptIn(ExperimentalUnsignedTypes::class)
fun appConfiguration(): AppConfiguration {
    // Settings (system properties) can point a run at another flavour or server.
    val flavor = AppFlavor.valueOf(System.getProperty(FLAVOR_SETTING, "construction"))
    // This when has no else branch, so a new AppFlavor will not compile until it is given a key
    // here.
    val appKey = when (flavor) {
        AppFlavor.Construction -> AppConstants.AppKey.CONSTRUCTION
        AppFlavor.Hotel -> AppConstants.AppKey.HOTEL
    }
    return AppConfiguration(
            flavor = flavor,
            isDebug = false,
            osVersion = Build.VERSION.SDK_INT,
            versionName = "3.1.0",
            versionCode = 25,
            buildTime = 1626633450408L,
            serverBaseUrl = System.getProperty(SERVER_URL_SETTING, AppConstants.ServerUrl.LIVE),
            serverAppKey = appKey,
            debugHttpLoglevel = AppConfiguration.HttpLogLevel.NONE
    )
}
