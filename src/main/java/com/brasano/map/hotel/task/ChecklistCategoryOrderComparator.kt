package com.brasano.map.hotel.task

/**
 * Items must be InventoryItemState, or the cast throws ClassCastException. Ordering follows
 * category.order.
 */
internal class ChecklistCategoryOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as InventoryItemState).category.order,
        (b as InventoryItemState).category.order
    )
}
