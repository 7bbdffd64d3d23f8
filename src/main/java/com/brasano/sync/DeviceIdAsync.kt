package com.brasano.sync

import com.brasano.core.model.AppFlavor
import com.brasano.util.dataOrNull

private suspend fun deviceIdAsync(service: DefaultSyncService, projectId: String): String? {
    // Device ids exist only for the Hotel flavor.
    if (service.config.flavor != AppFlavor.Hotel) {
        return null
    }

    val existingDeviceId = service.projectDao.deviceId(projectId = projectId)

    // A stored id is reused, so the backend is asked only when none is stored.
    if (existingDeviceId != null) {
        return existingDeviceId
    }

    val result = service.backendApiService.requestDeviceId(
        projectId = projectId,
        androidId = service.context.androidId()
    )

    val newDeviceId = result.dataOrNull()?.value

    if (newDeviceId != null) {
        service.projectDao.updateDeviceId(
            projectId = projectId,
            deviceId = newDeviceId
        )

        return newDeviceId
    }

    return null
}
