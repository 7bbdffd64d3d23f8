/*
 * Resolves a device id for a project, but only in the Hotel flavor: a stored id is reused,
 * otherwise one is requested from the backend with the Android ID.
 */
package com.brasano.sync

import android.content.Context
import android.provider.Settings
import com.brasano.core.model.AppFlavor
import com.brasano.util.dataOrNull

internal suspend fun fetchDeviceId(service: DefaultSyncService, projectId: String): String? {
    // Other flavors get null without touching the database or backend.
    if (service.config.flavor != AppFlavor.Hotel) {
        return null
    }

    val existingDeviceId = service.projectDao.deviceId(projectId = projectId)

    if (existingDeviceId != null) {
        return existingDeviceId
    }

    val result = service.backendApiService.requestDeviceId(
        projectId = projectId,
        guid = service.context.androidId()
    )

    val newDeviceId = result.dataOrNull()?.value

    // Only a non-null id is saved, so after a failed request the next call asks the backend again.
    if (newDeviceId != null) {
        service.projectDao.updateDeviceId(
            projectId = projectId,
            deviceId = newDeviceId
        )

        return newDeviceId
    }

    return null
}

/** The device's GUID, which the backend keys its device ids by. */
internal fun Context.androidId(): String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
