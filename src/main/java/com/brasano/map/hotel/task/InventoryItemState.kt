/*
 * Models an inventory item as either not defective or defective, each tied to its category.
 */
package com.brasano.map.hotel.task

import com.brasano.core.model.project.InventoryCategory
import java.io.File

sealed class InventoryItemState {
    abstract val category: InventoryCategory

    data class NotDefective(
        override val category: InventoryCategory,
    ) : InventoryItemState()

    /**
     * Marked may carry an image file, which defaults to null; Already holds only the category.
     */
    sealed class Defective : InventoryItemState() {
        data class Marked(
            override val category: InventoryCategory,
            val image: File? = null,
        ) : Defective()

        data class Already(
            override val category: InventoryCategory,
        ) : Defective()
    }
}
