package com.brasano.db.dao

import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssueType
import kotlin.comparisons.compareValues

/** Falls back to ordering by issue type, defects before info, when [previous] finds the issues equal. */
class IssueTypeComparator<T : Issue>(private val previous: Comparator<T>) :
    Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val previousResult = previous.compare(o1, o2)
        // A nonzero earlier result always wins; type only breaks ties.
        if (previousResult != 0) return previousResult
        // Defect maps to 0 and Info to 1, so the ascending comparison puts defects first.
        val aValue = o1.type.let {
            when (it) {
                IssueType.Defect -> 0
                IssueType.Info -> 1
            }
        }
        val bValue = o2.type.let {
            when (it) {
                IssueType.Defect -> 0
                IssueType.Info -> 1
            }
        }
        return compareValues(aValue, bValue)
    }
}
