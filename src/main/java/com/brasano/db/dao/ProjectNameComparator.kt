package com.brasano.db.dao

import com.brasano.core.model.project.ProjectInfo
import java.util.Comparator
import java.util.Locale

/**
 * Case-insensitive by default locale.
 */
class ProjectNameComparator : Comparator<ProjectInfo> {
    override fun compare(o1: ProjectInfo, o2: ProjectInfo): Int = compareValues(
        o1.name.lowercase(Locale.getDefault()),
        o2.name.lowercase(Locale.getDefault())
    )

}
