/*
 * Builds the housekeeping tasks screen in code: a full-size constraint layout with a floor/project
 * toggle group on top and a swipe-to-refresh list filling the space below. The constructor creates
 * every view once and exposes the buttons, list, refresh layout and root for callers to wire up.
 */
package com.brasano.map.hotel.tasks

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brasano.map.R
import com.brasano.resources.dp
import com.google.android.material.button.MaterialButtonToggleGroup
import splitties.views.existingOrNewId
import splitties.views.setPaddingDp
import splitties.views.dsl.constraintlayout.constraintLayout
import splitties.views.dsl.constraintlayout.lParams
import splitties.views.dsl.core.add
import splitties.views.dsl.core.view
import splitties.views.dsl.material.MaterialComponentsStyles
import splitties.views.dsl.recyclerview.recyclerView

internal class HousekeepingTasksViewHierarchy(context: Context) {
    val buttonFilterFloor: Button
    val buttonFilterProject: Button
    val recyclerView: RecyclerView
    val swipeRefreshLayout: SwipeRefreshLayout
    val parent: View

    init {
        val styles = MaterialComponentsStyles(context)
        parent = context.constraintLayout {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setPaddingDp(16, 8, 16, 0)
            // Consumes clicks so they don't reach the views underneath.
            setOnClickListener { }
            val buttonFilterLocation = add(view(::MaterialButtonToggleGroup) {
                // With single selection this keeps exactly one filter button checked; tapping the
                // checked one does not clear it.
                isSelectionRequired = true
                isSingleSelection = true
                // Both buttons share this params object; weight 1 on each splits the group's spare
                // width evenly between them.
                val buttonParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    weight = 1f
                    gravity = Gravity.CENTER
                }
                add(styles.button.outlined {
                    text = context.getString(R.string.i18n_floor)
                }.also { buttonFilterFloor = it }, buttonParams).also { check(it.id) }
                add(styles.button.outlined {
                    text = context.getString(R.string.i18n_project)
                }.also { buttonFilterProject = it }, buttonParams)
            }, lParams(0, WRAP_CONTENT) {
                startToStart = PARENT_ID
                endToEnd = PARENT_ID
                topToTop = PARENT_ID
            })
            add(view(::SwipeRefreshLayout) {
                add(recyclerView {
                    layoutManager = LinearLayoutManager(context)
                }.also { recyclerView = it }, lParams(MATCH_PARENT, MATCH_PARENT))
            }.also { swipeRefreshLayout = it }, lParams(0, 0) {
                topMargin = 8.dp
                // Gives the toggle group an id if it has none, since constraints refer to views by
                // id.
                topToBottom = buttonFilterLocation.existingOrNewId
                startToStart = PARENT_ID
                endToEnd = PARENT_ID
                bottomToBottom = PARENT_ID
            })
        }
    }
}
