package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import kotlin.comparisons.compareValues

/** Falls back to ordering by priority severity, highest first, when [previous] finds the issues equal. */
class SeverityDescendingComparator<T : Issue>(private val previous: Comparator<T>) :
    Comparator<T> {

    /**
     * Arguments are swapped so higher severity sorts first, used only on ties.
     */
    override fun compare(o1: T, o2: T) =
        previous.compare(o1, o2)
            .takeIf { it != 0 }
            ?: compareValues(
                o2.priority.severity,
                o1.priority.severity
            )

}
