@file:JvmName("AppConfigurationKt")

package com.brasano.construction

import android.os.Build
import com.brasano.core.model.AppConfiguration
import com.brasano.core.model.AppFlavor

@UseExperimental(ExperimentalUnsignedTypes::class)
fun appConfiguration(): AppConfiguration {
    val flavor = AppFlavor.valueOf("construction")
    // Exhaustive over AppFlavor, so a new flavor won't compile until it gets an app key here.
    val appKey = when (flavor) {
        AppFlavor.Construction -> AppConstants.AppKey.CONSTRUCTION
        AppFlavor.Hotel -> AppConstants.AppKey.HOTEL
    }
    return AppConfiguration(
            flavor = flavor,
            testMode = false,
            androidSdkInt = Build.VERSION.SDK_INT,
            versionName = "3.1.0",
            versionCode = 25,
            buildDate = 1626633450408L,
            serverURL = AppConstants.ServerUrl.LIVE,
            appKey = appKey,
            logLogLevel = AppConfiguration.HttpLogLevel.NONE
    )
}
