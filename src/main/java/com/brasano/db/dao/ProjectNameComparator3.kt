package com.brasano.db.dao

import com.brasano.core.model.project.ProjectInfo
import java.util.Comparator
import java.util.Locale

/**
 * Case-insensitive by default locale; non-ProjectInfo arguments throw ClassCastException.
 */
class ProjectNameComparator3<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues(
        (o1 as ProjectInfo).name.lowercase(Locale.getDefault()),
        (o2 as ProjectInfo).name.lowercase(Locale.getDefault())
    )

}
