/*
 * ChecklistRoomCollector sorts room items with this; equal orders return zero, and the stable
 * sortedWith keeps their incoming order.
 */
package com.brasano.map.hotel.task

/**
 * Ordering follows category.order.
 */
internal class ChecklistCategoryOrderComparator : Comparator<InventoryItemState> {
    override fun compare(a: InventoryItemState, b: InventoryItemState): Int = compareValues(
        a.category.order,
        b.category.order
    )
}
