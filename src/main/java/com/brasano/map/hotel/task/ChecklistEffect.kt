/*
 * Applies checklist intents to the current room, keyed by the item's category id: toggling its
 * defect flag, or capturing, viewing or deleting its defect image; other intents do nothing.
 */
package com.brasano.map.hotel.task

import com.brasano.navigation.NavigationTarget

internal suspend fun HousekeepingTaskVm.handleChecklistEffect(intent: HousekeepingTaskIntent.Checklist) {
    when (intent) {
        is HousekeepingTaskIntent.Checklist.ToggleDefective -> {
            vmState.toggleDefective(vmState.currentRoom.id, intent.item.category.id)
        }
        is HousekeepingTaskIntent.Checklist.TakeDefectImage -> {
            // A null capture result leaves the stored image unchanged.
            cameraService.captureImage(intent.item.category.id)?.also {
                vmState.setImage(vmState.currentRoom.id, intent.item.category.id, it)
            }
        }
        is HousekeepingTaskIntent.Checklist.ViewDefectImage -> {
            navigationService.navigateTo(NavigationTarget.ViewImage) {
                // The path extra is added only when a previously captured file exists.
                cameraService.previouslyCapturedImage(intent.item.category.id)?.absolutePath?.let {
                    putExtra("image-file-path", it)
                }
            }
        }
        is HousekeepingTaskIntent.Checklist.DeleteDefectImage -> {
            cameraService.previouslyCapturedImage(intent.item.category.id)?.delete()
            // State is cleared even if no file existed, since delete's result is ignored.
            vmState.setImage(vmState.currentRoom.id, intent.item.category.id, null)
        }
        else -> { }
    }
}
