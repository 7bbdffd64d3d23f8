package com.brasano.map.issues

import com.brasano.core.model.project.Issue
import kotlin.jvm.internal.Ref

internal class EditIssueVmDialogueCoordsResults(
    private val currentIssue: Ref.ObjectRef<Issue?>
) {
    operator fun invoke(pair: Pair<Float, Float>?) {
        // A null pair clears the coordinates. Pair(1.5f, 2.0f) is stored as "1.5,2.0".
        // If no issue is held, it stays null and the pair is ignored.
        // Coordinates are stored as "x,y"
        currentIssue.element = currentIssue.element?.copy(
            coords = if (pair == null) null else "${pair.first},${pair.second}"
        )
    }
}
