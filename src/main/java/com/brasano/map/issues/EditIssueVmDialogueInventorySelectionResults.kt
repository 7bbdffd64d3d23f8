package com.brasano.map.issues

import com.brasano.core.model.project.InventoryCategory
import com.brasano.core.model.project.Issue
import kotlin.jvm.internal.Ref

internal class EditIssueVmDialogueInventorySelectionResults(
    private val currentInventoryCategories: Ref.ObjectRef<List<InventoryCategory>>, private val currentIssue: Ref.ObjectRef<Issue?>
) {
    operator fun invoke(index: Int) {
        // Example: index 3 selects list element 2. An index past the end, or a negative one,
        // yields null and clears the category.
        // Index 0 means no category; the rest are shifted by one
        val item = if (index != 0) currentInventoryCategories.element.getOrNull(index - 1) else null
        // If no issue is held, it stays null and the selection is ignored.
        currentIssue.element = currentIssue.element?.copy(
            inventoryCategoryId = item?.id,
            inventoryCategoryBackendId = item?.backendId,
            inventoryCategoryName = item?.name
        )
    }
}
