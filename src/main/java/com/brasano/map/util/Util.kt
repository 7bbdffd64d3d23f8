/*
 * Sets a TextView background from an issue. Info issues always get the purple drawable. For
 * defects, priority and state together pick one of nine drawables.
 */
package com.brasano.map.util

import android.widget.TextView
import com.brasano.core.model.project.Issue
import com.brasano.core.model.project.IssuePriority
import com.brasano.core.model.project.IssueState
import com.brasano.core.model.project.IssueType
import com.brasano.map.R

fun TextView.setBackgroundBasedOn(issue: Issue) {
    val drawableId = when (issue.type) {
        // Pairing priority with state lets one when cover every combination. Any pair not listed
        // falls back to the same yellow used for Minor and Open.
        IssueType.Defect -> when (issue.priority to issue.state) {
            (IssuePriority.Minor to IssueState.Open) -> R.drawable.rounded_corner_color_yellow
            (IssuePriority.Minor to IssueState.Released) -> R.drawable.rounded_corner_color_yellow_green
            (IssuePriority.Minor to IssueState.Rejected) -> R.drawable.rounded_corner_color_yellow_blue
            (IssuePriority.Major to IssueState.Open) -> R.drawable.rounded_corner_color_red
            (IssuePriority.Major to IssueState.Released) -> R.drawable.rounded_corner_color_red_green
            (IssuePriority.Major to IssueState.Rejected) -> R.drawable.rounded_corner_color_red_blue
            (IssuePriority.Unrated to IssueState.Open) -> R.drawable.rounded_corner_color_cyan
            (IssuePriority.Unrated to IssueState.Released) -> R.drawable.rounded_corner_color_cyan_green
            (IssuePriority.Unrated to IssueState.Rejected) -> R.drawable.rounded_corner_color_cyan_blue
            else -> R.drawable.rounded_corner_color_yellow
        }
        IssueType.Info -> R.drawable.rounded_corner_color_purple
    }

    background = context.getDrawable(drawableId)
}
