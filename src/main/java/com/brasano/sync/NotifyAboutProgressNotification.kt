/*
 * Posts a progress counter under the service's title; for example, the prefix "Images" and the
 * pair (3, 10) give "Images: 3/10".
 */
package com.brasano.sync

internal fun notifyAboutProgressNotification(
    progress: Pair<Int, Int>,
    service: SyncImageService,
    notificationId: Int,
    messagePrefix: String
) {
    val (uploaded, total) = progress
    val notification = service.createForegroundServiceNotification(
        service.notificationTitle,
        "$messagePrefix: $uploaded/$total"
    )

    // Posting again with the same notificationId replaces the shown notification instead of adding
    // a new one.
    service.notificationManager.notify(notificationId, notification)
}
