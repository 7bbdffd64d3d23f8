/*
 * Lists the actions the user can take in the confirm and checklist steps as sealed types, so a
 * `when` over them must cover every case. Confirm actions are singletons with no data. Each
 * checklist action carries the inventory item it applies to.
 */
package com.brasano.map.hotel.task

sealed class HousekeepingTaskIntent {

    sealed class Confirm : HousekeepingTaskIntent() {
        object Cancel : Confirm()

        object ToggleSanitized : Confirm()
        object ToggleVentilated : Confirm()

        object ToggleAllChecked : Confirm()

        object Save : Confirm()
    }

    sealed class Checklist : HousekeepingTaskIntent() {

        /**
         * Any handler can read the target item through this property without matching the specific
         * subclass.
         */
        abstract val item: InventoryItemState

        class ToggleDefective(override val item: InventoryItemState) : Checklist()
        class TakeDefectImage(override val item: InventoryItemState) : Checklist()
        class ViewDefectImage(override val item: InventoryItemState) : Checklist()
        class DeleteDefectImage(override val item: InventoryItemState) : Checklist()
    }
}
