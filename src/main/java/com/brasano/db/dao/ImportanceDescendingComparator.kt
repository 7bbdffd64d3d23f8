package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import kotlin.comparisons.compareValues

/** Orders issues by state importance, most important first. */
class ImportanceDescendingComparator<T : Issue> : Comparator<T> {

    /**
     * Arguments are swapped so higher importance sorts first.
     */
    override fun compare(o1: T, o2: T) =
        compareValues(o2.state.importance, o1.state.importance)
}
