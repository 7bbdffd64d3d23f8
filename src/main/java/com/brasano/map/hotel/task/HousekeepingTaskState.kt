/*
 * Lists the view model's states for the checklist and confirm steps. Each step has a Loading state
 * and a state that holds its data. The confirm step also has the end states Cancel and Save. The
 * data states are data classes, so they compare by value and can be copied with changed fields.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.hotel.HousekeepingTask

sealed class HousekeepingTaskState {

    sealed class Checklist : HousekeepingTaskState() {

        object Loading : Checklist()

        data class Room(
            val task: HousekeepingTask,
            val roomName: String,

            val inventory: List<InventoryItemState>,
            val allConfirmed: Boolean = false
        ) : Checklist() {

            /**
             * This is a linear search by category id. It returns the first match, or null if no
             * item has that category.
             */
            fun findInventoryItem(inventoryCategoryId: String): InventoryItemState? =
                inventory.find { it.category.id == inventoryCategoryId }
        }
    }

    sealed class Confirm : HousekeepingTaskState() {

        object Loading : Confirm()

        /**
         * When the fragment receives Cancel or Save, it navigates back.
         */
        object Cancel : Confirm()

        object Save : Confirm()

        /**
         * All three flags start as false until they are set by copying the state.
         */
        data class Data(
            val task: HousekeepingTask,
            val sanitized: Boolean = false,
            val ventilated: Boolean = false,
            val allChecked: Boolean = false
        ) : Confirm()
    }
}
